-- The example data: users, named sets, the contexts person, person_list and address with their mv tables,
-- three persons and two addresses, and the REST paths under /xam. Loading it again restores the example.
truncate xam_api_def, xam_operation, xam_instance, xam_question, xam_context, xam_named_set_value, xam_named_set, xam_user;
drop table if exists mv_person, mv_address;

insert into xam_user values (1, 'alice'), (2, 'bob');
insert into xam_named_set values (1, 'gender'), (2, 'hobby');
insert into xam_named_set_value values (1, 1, 'male'), (1, 2, 'female'), (1, 3, 'other'),
    (2, 1, 'reading'), (2, 2, 'sports'), (2, 3, 'music');

insert into xam_context values (1, 'person', 'Person', 1, 'mv_person'), (2, 'person_list', 'Person list', 1, 'mv_person'),
    (3, 'address', 'Address', 3, 'mv_address');
insert into xam_question (question_id, context_id, tag, label, display_type_id, named_set_id, set_context_id) values
    (1, 1, 'name', 'Name', 1, null, null), (2, 1, 'dob', 'Date of birth', 4, null, null),
    (3, 1, 'gender', 'Gender', 5, 1, null), (4, 1, 'hobbies', 'Hobbies', 6, 2, null),
    (5, 1, 'age', 'Age', 3, null, null), (6, 1, 'addresses', 'Addresses', 7, null, 3),
    (7, 2, 'name', 'Name', 1, null, null), (8, 2, 'age', 'Age', 3, null, null),
    (9, 3, 'street', 'Street', 1, null, null), (10, 3, 'city', 'City', 1, null, null);

create table mv_person (instance_id int primary key, parent_id int, name text, dob text, gender int, gender_txt text, hobbies int[], age numeric);
create table mv_address (instance_id int primary key, parent_id int, street text, city text);
insert into xam_instance values (1, 1, null, 'alice'), (2, 1, null, 'alice'), (3, 1, null, 'alice'), (4, 3, 1, 'alice'), (5, 3, 1, 'alice');
select setval('xam_instance_instance_id_seq', 5);
insert into mv_person values (1, null, 'Anna', '03-02-1990', 2, 'female', '{1,3}', 34),
    (2, null, 'Bram', '15-07-1985', 1, 'male', '{2}', 39), (3, null, 'Carla', '21-11-2001', 3, 'other', '{}', 23);
insert into mv_address values (4, 1, 'Oudegracht 1', 'Utrecht'), (5, 1, 'Damrak 2', 'Amsterdam');

insert into xam_api_def (api_def_id, parent_id, name, list_context_id, read_context_id, add_context_id, edit_context_id, base_context_id, xam_address_type, override_operation) values
    (1, null, 'xam', 0, 0, 0, 0, 0, 'xam', null),
    (2, 1, 'person', 2, 0, 1, 0, 1, '/C', null),
    (3, 2, '{id}', 0, 1, 0, 1, 1, null, null),
    (4, 3, 'address', 3, 0, 3, 0, 3, '/C', null),
    (5, 4, '{id}', 0, 3, 0, 3, 3, null, null),
    (6, 3, 'summary', 0, 0, 0, 0, 0, null, 'report.personsummary');
insert into xam_operation values ('report', 'personsummary',
    'select p.name, p.age, count(a.instance_id) as addresses from mv_person p left join mv_address a on a.parent_id = p.instance_id where p.instance_id = :id group by p.instance_id');
