-- people of the script test
create table people (id int primary key, name varchar(20));
insert into people values (1, 'Ann');
insert into people values (1, 'duplicate');
insert into people values (2, 'Bob');
