create table properties (
    name varchar(255) not null primary key,
    value varchar(4000),
    type varchar(255),
    source varchar(255)
);
