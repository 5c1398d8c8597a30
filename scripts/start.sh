#!/usr/bin/env bash
# 启动服务（端口见application.yml）
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/services.sh
mvn -B -q spring-boot:run -Dspring-boot.run.addResources=true
