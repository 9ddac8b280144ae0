-- Stand-in for the Oracle ASSORTMENT_ANALYSIS schema that OracleBlobConsumer reads and writes,
-- made for the local MariaDB server: load it as root with `mariadb < stubs/assortment_analysis.sql`.
-- It drops and recreates the database and the account, so every load starts from the same rows.
DROP DATABASE IF EXISTS ASSORTMENT_ANALYSIS;
CREATE DATABASE ASSORTMENT_ANALYSIS;
USE ASSORTMENT_ANALYSIS;

CREATE TABLE capability_txt (
  capability_code INT PRIMARY KEY,
  capability_name VARCHAR(20) NOT NULL,
  capability_desc VARCHAR(60) NOT NULL
);

CREATE TABLE capability_status_txt (
  capability_status_code INT PRIMARY KEY,
  capability_status_name VARCHAR(20) NOT NULL,
  capability_status_desc VARCHAR(60) NOT NULL
);

CREATE TABLE assort_capability (
  assortment_id INT NOT NULL,
  assort_capability_id INT PRIMARY KEY,
  capability_code INT NOT NULL,
  capability_status_code INT NOT NULL
);

CREATE TABLE assort_capability_file (
  assort_capability_id INT NOT NULL,
  file_type_code INT NOT NULL,
  file_img LONGBLOB,
  create_ts DATETIME,
  create_userid VARCHAR(30),
  last_change_ts DATETIME,
  last_change_userid VARCHAR(30)
);

INSERT INTO capability_txt VALUES
  (1, 'diag', 'Diagnostics'),
  (2, 'cdt', 'CDT'),
  (3, 'clustering', 'Clustering'),
  (4, 'loyalty', 'Loyalty'),
  (5, 'sub', 'Substitutions');

INSERT INTO capability_status_txt VALUES
  (1, 'Error', 'The run failed'),
  (2, 'Waiting', 'Waiting to run'),
  (3, 'Active', 'Running'),
  (4, 'Done', 'Finished');

-- One example assortment, 100, with a row for each capability.
INSERT INTO assort_capability VALUES
  (100, 215, 1, 4),
  (100, 216, 2, 3),
  (100, 217, 4, 2),
  (100, 218, 3, 2),
  (100, 219, 5, 1);

DROP USER IF EXISTS 'assortment_analysis'@'%';
CREATE USER 'assortment_analysis'@'%' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL PRIVILEGES ON ASSORTMENT_ANALYSIS.* TO 'assortment_analysis'@'%';
