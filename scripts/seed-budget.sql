-- budget: the privileges of the budget screens (security maps of BgtBudgetVB, BgtWorksheetVB,
-- BgtAmendmentVB, BgtFundConfirmationVB), so that a role can hold them.
INSERT INTO privilege (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                       processing, deleted, archived, description, privilege_group)
SELECT nextval('hibernate_sequence'), 0, 9003, -1, 0, true, 'SYSTEM', now(), false, false, false, p.name, 'budget'
FROM (VALUES
  ('security.budget.budget.create'),
  ('security.budget.budget.read'),
  ('security.budget.budget.update'),
  ('security.budget.budget.delete'),
  ('security.budget.budget.incinerate'),
  ('security.budget.budget.seal'),
  ('security.budget.budget.unseal'),
  ('security.budget.budget.activate'),
  ('security.budget.budget.deactivate'),
  ('security.budget.budget.undoActivation'),
  ('security.budget.budget.approve'),
  ('security.budget.worksheet.create'),
  ('security.budget.worksheet.read'),
  ('security.budget.worksheet.update'),
  ('security.budget.worksheet.delete'),
  ('security.budget.worksheet.incinerate'),
  ('security.budget.worksheet.seal'),
  ('security.budget.worksheet.unseal'),
  ('security.budget.worksheet.activate'),
  ('security.budget.worksheet.deactivate'),
  ('security.budget.worksheet.approve'),
  ('security.budget.amendment.create'),
  ('security.budget.amendment.read'),
  ('security.budget.amendment.update'),
  ('security.budget.amendment.delete'),
  ('security.budget.amendment.incinerate'),
  ('security.budget.amendment.seal'),
  ('security.budget.amendment.unseal'),
  ('security.budget.amendment.activate'),
  ('security.budget.amendment.deactivate'),
  ('security.budget.amendment.undoActivation'),
  ('security.budget.amendment.approve'),
  ('security.budget.fundConfirmation.create'),
  ('security.budget.fundConfirmation.read'),
  ('security.budget.fundConfirmation.update'),
  ('security.budget.fundConfirmation.delete'),
  ('security.budget.fundConfirmation.incinerate'),
  ('security.budget.fundConfirmation.verify')) AS p(name)
WHERE NOT EXISTS (SELECT 1 FROM privilege WHERE description = p.name);
-- budget: incinerate removes a bean's row with one bulk delete; the rows that the bean owns (its
-- approvals, balances, trails, entries and their values) go with it.
DO $$
DECLARE r record;
BEGIN
  FOR r IN SELECT c.conname, c.conrelid::regclass AS tbl, a.attname AS col, c.confrelid::regclass AS ref
           FROM pg_constraint c JOIN pg_attribute a ON a.attrelid = c.conrelid AND a.attnum = c.conkey[1]
           WHERE c.contype = 'f' AND c.confdeltype <> 'c' AND (c.conrelid::regclass::text, a.attname::text) IN (
             ('budget_approval', 'budget_id'), ('budget_starting_balance', 'budget_id'), ('budget_trail', 'budget_id'),
             ('worksheet_trail', 'worksheet_id'), ('budget_entry', 'worksheet_id'),
             ('budget_entry_periodic_value', 'entry_id'), ('budget_entry_history', 'entry_id'), ('budget_entry_trx_log', 'entry_id'),
             ('amendment_approval', 'amendment_id'), ('amendment_starting_balance', 'amendment_id'),
             ('amendment_trail', 'amendment_id'), ('amendment_entry', 'amendment_id'),
             ('fund_confirmation_trail', 'fund_confirmation_id'))
  LOOP
    EXECUTE format('ALTER TABLE %s DROP CONSTRAINT %I, ADD CONSTRAINT %I FOREIGN KEY (%I) REFERENCES %s ON DELETE CASCADE',
                   r.tbl, r.conname, r.conname, r.col, r.ref);
  END LOOP;
END $$;
