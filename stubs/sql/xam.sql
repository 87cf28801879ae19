-- Stand-in for the XAM engine's tables (the engine is not served by any registry), as the stand-ins
-- under stubs/java use them. The instance data of a context lives in the table named by mv_name.
create table xam_user (user_id int primary key, username text not null unique);
create table xam_display_type (display_type_id int primary key, name text not null, base text not null);
create table xam_named_set (named_set_id int primary key, name text not null);
create table xam_named_set_value (named_set_id int references xam_named_set, id int, text text not null, primary key (named_set_id, id));
create table xam_context (
    context_id      int primary key,
    code            text not null unique,
    name            text not null,
    data_context_id int not null,
    mv_name         text not null
);
create table xam_question (
    question_id     int primary key,
    context_id      int not null references xam_context,
    tag             text not null,
    label           text,
    display_type_id int not null references xam_display_type,
    named_set_id    int references xam_named_set,
    set_context_id  int references xam_context,
    default_value   text
);
create table xam_instance (
    instance_id serial primary key,
    context_id  int not null references xam_context,
    parent_id   int,
    modified_by text
);
create table xam_operation (dataset text, operation text, sql text not null, primary key (dataset, operation));

insert into xam_display_type values (1, 'text', 'txt'), (2, 'textarea', 'largetxt'), (3, 'number', 'num'),
    (4, 'date', 'date'), (5, 'select', 'sel'), (6, 'checkboxes', 'msel'), (7, 'set', 'set');

-- A date as XAM keeps it, DD-MM-YYYY, from an ISO date (YYYY-MM-DD...) or from a date that is already so.
create schema kp_util;
create function kp_util.sanatizedate(p_date text) returns text language sql immutable as $$
    select case when p_date ~ '^\d{4}-\d{2}-\d{2}' then to_char(substr(p_date, 1, 10)::date, 'DD-MM-YYYY') else p_date end
$$;
