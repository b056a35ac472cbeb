CREATE VIRTUAL TABLE enhancedsearch USING fts3 (brand, description);
ALTER TABLE listitems ADD COLUMN searchid INTEGER;
