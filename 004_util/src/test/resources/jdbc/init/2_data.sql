insert into ${table_name} values (1, 'first');
