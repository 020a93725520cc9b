[playlist]
NumberOfEntries=2
File1=http://radio.localhost/live/one
Title1=Station One
Length1=-1
File2=http://radio.localhost/live/two
Title2=Station Two
Length2=-1
Version=2
