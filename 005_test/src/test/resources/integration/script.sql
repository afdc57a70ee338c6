insert into persons values (1, 'script');
