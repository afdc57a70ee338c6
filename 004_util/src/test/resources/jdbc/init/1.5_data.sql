insert into ${table_name} values (2, 'second');
