-- The first user of a new install: admin / admin123 (digest as UserForm stores it), holding the
-- omni privilege. Run by db.sh; adds nothing that is already there.
INSERT INTO privilege (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                       processing, deleted, archived, description, privilege_group)
SELECT nextval('hibernate_sequence'), 0, 9003, -1, 0, true, 'SYSTEM', now(), false, false, false, 'omni', 'security'
WHERE NOT EXISTS (SELECT 1 FROM privilege WHERE description = 'omni');
INSERT INTO app_user (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                      processing, deleted, archived, name, password, first_name, last_name)
SELECT nextval('hibernate_sequence'), 0, 9001, -1, 0, true, 'SYSTEM', now(), false, false, false,
       'admin', 'RNIsycK6JYpskHgC2t3VdQ==', 'Admin', 'Admin'
WHERE NOT EXISTS (SELECT 1 FROM app_user WHERE name = 'admin');
INSERT INTO user_privilege (user_id, privilege_id)
SELECT u.id, p.id FROM app_user u, privilege p WHERE u.name = 'admin' AND p.description = 'omni'
AND NOT EXISTS (SELECT 1 FROM user_privilege up WHERE up.user_id = u.id AND up.privilege_id = p.id);
-- DAOImpl.remove (incinerate) deletes a bean's row with one bulk delete: the rows that the bean
-- holds in its collection tables (tables without an id of their own: audit trails, the links of
-- users, roles and privileges, preference values...) go with it.
DO $$
DECLARE r record;
BEGIN
  FOR r IN SELECT c.conname, c.conrelid::regclass AS tbl, a.attname AS col, c.confrelid::regclass AS ref
           FROM pg_constraint c JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = c.conkey[1]
           WHERE c.contype = 'f' AND c.confdeltype <> 'c' AND c.connamespace = 'public'::regnamespace
             AND NOT EXISTS (SELECT 1 FROM pg_attribute i WHERE i.attrelid = c.conrelid AND i.attname = 'id')
  LOOP
    EXECUTE format('ALTER TABLE %s DROP CONSTRAINT %I, ADD CONSTRAINT %I FOREIGN KEY (%I) REFERENCES %s ON DELETE CASCADE',
                   r.tbl, r.conname, r.conname, r.col, r.ref);
  END LOOP;
END $$;
