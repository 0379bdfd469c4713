-- The payroll screens: the privileges a role can hold (the approval role of advances among them), and the preference set the payroll code reads, "Paie": pay frequencies, the deductions of each
-- payroll type, default accounts, advance and adjustment limits (the accounts each deduction is posted to
-- are the accounting's). Run by db.sh; adds nothing already there.
INSERT INTO privilege (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                       processing, deleted, archived, description, privilege_group)
SELECT nextval('hibernate_sequence'), 0, 9003, -1, 0, true, 'SYSTEM', now(), false, false, false, v.name, 'payroll'
FROM (VALUES
  ('security.advanceOnSalary.approval'),
  ('security.advanceOnSalary.cashReimbursement'),
  ('security.advanceOnSalary.create'),
  ('security.advanceOnSalary.delete'),
  ('security.advanceOnSalary.editMigrated'),
  ('security.advanceOnSalary.generatePayment'),
  ('security.advanceOnSalary.incinerate'),
  ('security.advanceOnSalary.pause'),
  ('security.advanceOnSalary.read'),
  ('security.advanceOnSalary.remainingDuration'),
  ('security.advanceOnSalary.update'),
  ('security.payroll.allowancesBatch'),
  ('security.payroll.approval'),
  ('security.payroll.bonusBatch'),
  ('security.payroll.bonusConsultantBatch'),
  ('security.payroll.close'),
  ('security.payroll.consultantBatch'),
  ('security.payroll.contractBatch'),
  ('security.payroll.create'),
  ('security.payroll.delete'),
  ('security.payroll.fulltimeBatch'),
  ('security.payroll.generatePayments'),
  ('security.payroll.incinerate'),
  ('security.payroll.internBatch'),
  ('security.payroll.otherAllowancesBatch'),
  ('security.payroll.overtimeBatch'),
  ('security.payroll.prizeBatch'),
  ('security.payroll.province'),
  ('security.payroll.read'),
  ('security.payroll.regenerateVoided'),
  ('security.payroll.removeAllPayments'),
  ('security.payroll.reopen'),
  ('security.payroll.reopenApproved'),
  ('security.payroll.temporaryBatch'),
  ('security.payroll.update'),
  ('security.payrollAdjustment.create'),
  ('security.payrollAdjustment.delete'),
  ('security.payrollAdjustment.incinerate'),
  ('security.payrollAdjustment.overrideMax'),
  ('security.payrollAdjustment.read'),
  ('security.payrollAdjustment.seal'),
  ('security.payrollAdjustment.update'),
  ('security.timeSheet.close'),
  ('security.timeSheet.create'),
  ('security.timeSheet.delete'),
  ('security.timeSheet.entry.bonusHours'),
  ('security.timeSheet.entry.overtimeHours'),
  ('security.timeSheet.generatePayment'),
  ('security.timeSheet.incinerate'),
  ('security.timeSheet.read'),
  ('security.timeSheet.removeUnapprovedPayment'),
  ('security.timeSheet.reopen'),
  ('security.timeSheet.update')) AS v(name)
WHERE NOT EXISTS (SELECT 1 FROM privilege p WHERE p.description = v.name);
INSERT INTO preference_set (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                            processing, deleted, archived, title)
SELECT nextval('hibernate_sequence'), 0, 4000, -1, 0, true, 'SYSTEM', now(), false, false, false, 'Paie'
WHERE NOT EXISTS (SELECT 1 FROM preference_set WHERE title = 'Paie');
INSERT INTO preference_value (preference_set_id, pref_key, pref_value)
SELECT s.id, v.k, v.val FROM preference_set s, (VALUES
  ('payroll.frequency', 'monthly'),
  ('payroll.fulltime.frequency', 'monthly'),
  ('payroll.temporary.frequency', 'monthly'),
  ('payroll.consultant.frequency', 'monthly'),
  ('payroll.contract.frequency', 'monthly'),
  ('payroll.intern.frequency', 'monthly'),
  ('payroll.overtime.frequency', 'monthly'),
  ('payroll.allowances.frequency', 'monthly'),
  ('payroll.allowances.other.frequency', 'monthly'),
  ('payroll.bonus.frequency', 'monthly'),
  ('payroll.bonus.consultants.frequency', 'monthly'),
  ('payroll.prizes.frequency', 'monthly'),
  ('payroll.fulltime.salaryAccount', '610-1000-000'),
  ('payroll.temporary.salaryAccount', '610-1001-000'),
  ('payroll.consultant.salaryAccount', '610-1002-000'),
  ('payroll.contract.salaryAccount', '610-1004-000'),
  ('payroll.intern.salaryAccount', '610-1005-000'),
  ('payroll.overtime.salaryAccount', '610-1006-000'),
  ('payroll.allowances.expenseAccount', '-'),
  ('payroll.bonus.expenseAccount', '-'),
  ('payroll.bonus.consultants.expenseAccount', '-'),
  ('payroll.prizes.expenseAccount', '-'),
  ('payroll.fulltimeEmployee.deductionTypes', 'iri, ona, cfgdct, cas, tms, assurance, bonus, subvention'),
  ('payroll.temporaryEmployee.deductionTypes', 'iri, ona, cfgdct'),
  ('payroll.consultantEmployee.deductionTypes', 'iri'),
  ('payroll.contractEmployee.deductionTypes', 'iri, ona, cfgdct, cas'),
  ('payroll.internEmployee.deductionTypes', 'iri, ona'),
  ('payroll.overtime.deductionTypes', 'bonus'),
  ('payroll.allowances.deductionTypes', '-'),
  ('payroll.allowances.other.deductionTypes', '-'),
  ('payroll.bonus.deductionTypes', 'iri-bonus'),
  ('payroll.bonus.consultants.deductionTypes', 'iri-bonus'),
  ('payroll.prizes.deductionTypes', 'iri'),
  ('payroll.cashAdvance.maxDuration', '12'),
  ('payroll.cashAdvance.maxPercentage', '0.35'),
  ('payroll.cashAdvance.multipleAllowed', 'false'),
  ('payroll.adjustment.max', '100000'),
  ('payroll.adjustment.expenseAccount', '610-1007-000')) AS v(k, val)
WHERE s.title = 'Paie'
AND NOT EXISTS (SELECT 1 FROM preference_value p WHERE p.preference_set_id = s.id AND p.pref_key = v.k);
-- Incinerating a batch, a time sheet, an advance or an adjustment removes its row by key
-- (DAOImpl.remove), and removing the payment of a time sheet, an advance or a batch deletes the
-- payment by key: the rows each owns (approvals, links to its employees, time sheets and payments,
-- entries, brackets, deductions, details, audit trails) go with it, and the time sheet, advance or
-- adjustment it paid no longer points at it.
DO $$
DECLARE r record;
BEGIN
  FOR r IN SELECT c.conrelid::regclass AS tbl, c.conname, pg_get_constraintdef(c.oid) AS def,
                  CASE WHEN c.conrelid::regclass::text IN ('time_sheet', 'advance_on_salary', 'payroll_adjustment')
                       AND c.confrelid::regclass::text = 'payment' THEN 'SET NULL' ELSE 'CASCADE' END AS action
           FROM pg_constraint c WHERE c.contype = 'f' AND c.confdeltype = 'a'
           AND (c.confrelid::regclass::text IN ('payroll', 'time_sheet', 'advance_on_salary', 'payroll_adjustment')
                AND c.conrelid::regclass::text <> 'payment'
                OR c.confrelid::regclass::text = 'payment' AND c.conrelid::regclass::text IN ('approval', 'payment_check',
                   'payment_detail', 'payment_other_trx', 'payment_trail', 'payment_trx_detail', 'payroll_payment',
                   'payroll_voided_payment', 'time_sheet', 'advance_on_salary', 'payroll_adjustment'))
  LOOP
    EXECUTE format('ALTER TABLE %s DROP CONSTRAINT %I, ADD CONSTRAINT %I %s ON DELETE %s', r.tbl, r.conname, r.conname, r.def, r.action);
  END LOOP;
END $$;
