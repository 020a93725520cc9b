[playlist]
NumberOfEntries=2
File1=http://radio.localhost/files/collection_one.wav
Title1=Collection One
Length1=2
File2=http://radio.localhost/files/collection_two.wav
Title2=Collection Two
Length2=3
Version=2
