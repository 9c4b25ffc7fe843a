M/city.pak
6/city.s
