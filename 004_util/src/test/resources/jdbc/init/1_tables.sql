create table ${table_name} (id int primary key, name varchar(20));
