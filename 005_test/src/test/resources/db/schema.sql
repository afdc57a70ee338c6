create table colors (code varchar(10) primary key, title varchar(50));
create table notes (id int primary key, text varchar(100));
create table people (id int primary key, name varchar(100), updated timestamp, doc blob);
