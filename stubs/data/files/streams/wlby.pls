[playlist]
NumberOfEntries=2
File1=http://localhost/files/streams/wlby-128.mp3
Title1=WLBY 101.1 FM
Length1=-1
File2=http://localhost/files/streams/wlby-64.mp3
Title2=WLBY 101.1 FM (low)
Length2=-1
Version=2
