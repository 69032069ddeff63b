-- Stand-in for the product's repository database: the tables that the sample product's queries
-- and WhereClauseProcessor read, with a few rows each. db.properties runs it when H2 opens.
CREATE TABLE PS_INCL_CLUSTER (INCL_ID INT PRIMARY KEY, INCL_NAME VARCHAR(64), INCL_DELETED CHAR(1));
INSERT INTO PS_INCL_CLUSTER VALUES (1, 'alpha', 'F'), (2, 'beta', 'F');

CREATE TABLE PS_INCE_INSTANCE (INCE_ID INT PRIMARY KEY, INCE_NAME VARCHAR(64), INCE_INCL_ID INT, INCE_DELETED CHAR(1));
INSERT INTO PS_INCE_INSTANCE VALUES
  (1, 'orders', 1, 'F'), (2, 'billing', 1, 'F'), (3, 'reports', 2, 'F'),
  (4, 'archive', 2, 'T'), (5, 'staging', 1, 'F');

CREATE TABLE PS_INII_INSTANCE_APPTIER (INII_INCE_ID INT, INII_INAP_ID INT, INII_DELETED CHAR(1));
INSERT INTO PS_INII_INSTANCE_APPTIER VALUES
  (1, 10, 'F'), (2, 10, 'F'), (3, 10, 'F'), (4, 10, 'F'), (5, 20, 'F'), (2, 20, 'T');

-- The tree below an instance: its associations, and the entities of each
CREATE TABLE PS_ASSO_ASSOCIATION (ASSO_NAME VARCHAR(32), ASSO_ENTITY_ID VARCHAR(32));
INSERT INTO PS_ASSO_ASSOCIATION VALUES ('databases', 'database-id'), ('users', 'user-id');

CREATE TABLE PS_DBAS_DATABASE (DBAS_ID INT PRIMARY KEY, DBAS_INCE_ID INT, DBAS_NAME VARCHAR(64), DBAS_DELETED CHAR(1));
INSERT INTO PS_DBAS_DATABASE VALUES
  (11, 1, 'sales', 'F'), (12, 1, 'stock', 'F'), (13, 1, 'legacy', 'T'), (21, 2, 'ledger', 'F');

CREATE TABLE PS_INUS_USER (INUS_ID INT PRIMARY KEY, INUS_INCE_ID INT, INUS_NAME VARCHAR(64), INUS_DELETED CHAR(1));
INSERT INTO PS_INUS_USER VALUES
  (101, 1, 'admin', 'F'), (102, 1, 'reader', 'F'), (201, 2, 'clerk', 'F'), (301, 3, 'analyst', 'F');
