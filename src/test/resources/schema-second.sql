DROP TABLE IF EXISTS t_only_second;
CREATE TABLE t_only_second (id INT PRIMARY KEY, name VARCHAR(20));
INSERT INTO t_only_second VALUES (1, 'second');
