create table MAXOBJECT (
  OBJECTNAME varchar2(50) not null primary key,
  DESCRIPTION varchar2(200)
);
insert into MAXOBJECT (OBJECTNAME, DESCRIPTION) values ('MAXOBJECT', 'The objects of the system');
