drop table persons if exists;
create table persons (id int primary key, name varchar(100));
create alias if not exists ADD_PERSON for "ru.torrario.util.test.IntegrationSuite.addPerson";
create alias if not exists NAMES_TO_UPPER for "ru.torrario.util.test.IntegrationSuite.namesToUpper";
