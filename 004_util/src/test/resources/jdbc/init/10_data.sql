insert into ${table_name} values (10, 'tenth');
