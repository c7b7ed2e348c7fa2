create table OTHERTABLE (ID int);
insert into OTHERTABLE values (1);
