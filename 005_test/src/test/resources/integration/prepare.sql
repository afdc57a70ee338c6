insert into persons values (0, 'reference');
