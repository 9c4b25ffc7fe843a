1恶霸,小子，敢在这里撒野？,0
m
9SLX=0,fight
1恶霸,哼，算你识相，滚吧！,0
C3,false
;
fight:
D/boss.r,/gang.r,2,/win.s
