-- The REST paths: each path element is a row under its parent; {id} stands for an instance id.
create table xam_api_def (
    api_def_id         int primary key,
    parent_id          int references xam_api_def,
    name               text not null,
    description        text,
    list_context_id    int not null default 0,
    read_context_id    int not null default 0,
    add_context_id     int not null default 0,
    edit_context_id    int not null default 0,
    base_context_id    int not null default 0,
    xam_address_type   text,
    override_operation text,
    unique (parent_id, name)
);
