-- The tables of biz.wellenex.quarterback.util.RowLock and Sequencer.
-- rowlocktable: a row (tablename, rownr) is locked while it exists; the unique key makes the lock exclusive.
CREATE TABLE rowlocktable (
  tablename VARCHAR(128) NOT NULL,
  rownr INT NOT NULL,
  UNIQUE (tablename, rownr)
);
-- sequencertable: one row per sequence; accessors counts who holds it.
CREATE TABLE sequencertable (
  name VARCHAR(128) NOT NULL PRIMARY KEY,
  value INT NOT NULL DEFAULT 0,
  accessors INT NOT NULL DEFAULT 0
);
