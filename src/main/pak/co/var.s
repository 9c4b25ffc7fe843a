7mi,0
7s,0
7SLX,0
7IMS,0
7box,0
7thug,0
