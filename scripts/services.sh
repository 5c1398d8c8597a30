#!/usr/bin/env bash
# 安装（缺失时）并启动MariaDB和Redis，创建application.yml中的数据库和用户
set -euo pipefail

if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    (mysqld_safe --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
    redis-server --bind 127.0.0.1 --daemonize yes >/dev/null
    for _ in $(seq 30); do redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break; sleep 1; done
fi

mariadb -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS af_restful DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS af_restful_second DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'af_restful'@'%' IDENTIFIED BY 'af_restful';
CREATE USER IF NOT EXISTS 'af_restful'@'localhost' IDENTIFIED BY 'af_restful';
GRANT ALL ON af_restful.* TO 'af_restful'@'%';
GRANT ALL ON af_restful_second.* TO 'af_restful'@'%';
GRANT ALL ON af_restful.* TO 'af_restful'@'localhost';
GRANT ALL ON af_restful_second.* TO 'af_restful'@'localhost';
SQL
