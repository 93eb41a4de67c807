#!/bin/bash
# Inicia EdifactMx E3000 en la carpeta de trabajo app/, después de preparar en este equipo la base de
# datos (MariaDB en lugar de SQL Server) y el registro (stubs/bin/reg lee app/registro.txt).
# Los servicios del PAC se alcanzan por el proxy 127.0.0.1:8089, donde escucha su suplente (README).
set -e
raiz=$(cd "$(dirname "$0")" && pwd)
cd "$raiz"
[ -f target/edifactmx.jar ] || mvn -q -DskipTests package
bash stubs/preparar.sh app edifactmx
cd app
PATH="$raiz/stubs/bin:$PATH" exec java -Dfile.encoding=windows-1252 -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8089 -jar ../target/edifactmx.jar
