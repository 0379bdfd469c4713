-- The inventory screens: the privileges a role can hold, and the inventory preferences the
-- barcode labels need (the barcode printer's address: the stand-in FTP receiver on this machine,
-- stubs/printer/FtpPrinter). Run by db.sh; adds nothing that is already there.
INSERT INTO privilege (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                       processing, deleted, archived, description, privilege_group)
SELECT nextval('hibernate_sequence'), 0, 9003, -1, 0, true, 'SYSTEM', now(), false, false, false, p.name, 'inventory'
FROM (VALUES
  ('security.inventory.part.create'),
  ('security.inventory.part.read'),
  ('security.inventory.part.update'),
  ('security.inventory.part.delete'),
  ('security.inventory.part.incinerate'),
  ('security.inventory.group.create'),
  ('security.inventory.group.read'),
  ('security.inventory.group.update'),
  ('security.inventory.group.delete'),
  ('security.inventory.group.incinerate'),
  ('security.inventory.manufacturer.create'),
  ('security.inventory.manufacturer.read'),
  ('security.inventory.manufacturer.update'),
  ('security.inventory.manufacturer.delete'),
  ('security.inventory.manufacturer.incinerate'),
  ('security.inventory.location.create'),
  ('security.inventory.location.read'),
  ('security.inventory.location.update'),
  ('security.inventory.location.delete'),
  ('security.inventory.location.incinerate'),
  ('security.inventory.unitOfMeasure.create'),
  ('security.inventory.unitOfMeasure.read'),
  ('security.inventory.unitOfMeasure.update'),
  ('security.inventory.unitOfMeasure.delete'),
  ('security.inventory.unitOfMeasure.incinerate'),
  ('security.inventory.typeOfGood.create'),
  ('security.inventory.typeOfGood.read'),
  ('security.inventory.typeOfGood.update'),
  ('security.inventory.typeOfGood.delete'),
  ('security.inventory.typeOfGood.incinerate'),
  ('security.inventory.asset.create'),
  ('security.inventory.asset.read'),
  ('security.inventory.asset.update'),
  ('security.inventory.asset.delete'),
  ('security.inventory.asset.incinerate'),
  ('security.inventory.trx.create'),
  ('security.inventory.trx.read'),
  ('security.inventory.trx.update'),
  ('security.inventory.trx.delete'),
  ('security.inventory.trx.incinerate'),
  ('security.inventory.create'),
  ('security.inventory.read'),
  ('security.inventory.update'),
  ('security.inventory.delete'),
  ('security.inventory.incinerate'),
  ('security.inventory.checkin'),
  ('security.inventory.checkout'),
  ('security.inventory.restock'),
  ('security.inventory.return'),
  ('security.inventory.adjust')) AS p(name)
WHERE NOT EXISTS (SELECT 1 FROM privilege WHERE description = p.name);
INSERT INTO preference_set (id, version, key_type, parent_key, parent_type, active, created_by, created_date,
                            processing, deleted, archived, title)
SELECT nextval('hibernate_sequence'), 0, 4000, -1, 0, true, 'SYSTEM', now(), false, false, false, 'Inventaire'
WHERE NOT EXISTS (SELECT 1 FROM preference_set WHERE title = 'Inventaire');
INSERT INTO preference_value (preference_set_id, pref_key, pref_value)
SELECT s.id, v.k, v.val FROM preference_set s, (VALUES
  ('barcode.printers', '127.0.0.1=Imprimante de codes barres'),
  ('barcode.printer.username', 'aan'),
  ('barcode.printer.password', 'aan')) AS v(k, val)
WHERE s.title = 'Inventaire'
AND NOT EXISTS (SELECT 1 FROM preference_value p WHERE p.preference_set_id = s.id AND p.pref_key = v.k);
