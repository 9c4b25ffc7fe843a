4恶霸的场子归你了！,0
8s,102
8thug,1
ltrue
5300,true
E
