create table MAXOBJECT (
  OBJECTNAME nvarchar(50) not null primary key,
  DESCRIPTION nvarchar(200)
);
insert into MAXOBJECT (OBJECTNAME, DESCRIPTION) values ('MAXOBJECT', 'The objects of the system');
