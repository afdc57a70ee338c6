insert into missing_table values (1);
