create table MAXOBJECT (
  OBJECTNAME varchar(50) not null primary key,
  DESCRIPTION varchar(200)
) character set utf8;
insert into MAXOBJECT (OBJECTNAME, DESCRIPTION) values ('MAXOBJECT', 'The objects of the system');
