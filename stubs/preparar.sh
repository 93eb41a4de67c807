#!/bin/bash
# Setup for tries and tests on this machine (not part of a real install, where the ERP's SQL Server
# and the Windows registry already exist). Usage: stubs/preparar.sh WORKING_FOLDER DATABASE [--nueva]
#  - creates DATABASE and the user edifact/edifact in the MariaDB that stands in for SQL Server,
#    loads sql/esquema.sql and a configuration to try the program with (parameters, a test CSD made
#    with openssl, the issuer, a series, the PDF templates), unless the database already has it;
#    --nueva drops the database first;
#  - writes registro.txt (read by the stand-in stubs/bin/reg) and the folders of the working folder;
#  - installs PHP with ODBC and FPDF, registers the ODBC driver entry "SQL Server Native Client 10.0"
#    (the SQL Server driver the generated PHP names) on MariaDB's ODBC driver, and links qrcode/php/php.
set -e
raiz=$(cd "$(dirname "$0")/.." && pwd)
trabajo=$(mkdir -p "$1" && cd "$1" && pwd)
base=$2
sql="mysql -uroot"

if [ "$3" = --nueva ]; then
    $sql -e "drop database if exists $base"
fi
$sql -e "create database if not exists $base;
create user if not exists 'edifact'@'%' identified by 'edifact';
create user if not exists 'edifact'@'localhost' identified by 'edifact';
grant all on $base.* to 'edifact'@'%';
grant all on $base.* to 'edifact'@'localhost';"

cat > "$trabajo/registro.txt" <<EOF
SQL_HOST=127.0.0.1
SQL_USER=edifact
SQL_PASS=edifact
SQL_DB=$base
Version=1.0
EOF
mkdir -p "$trabajo/img" "$trabajo/logs" "$trabajo/qrcode/php" "$trabajo/repositorio/upload" "$trabajo/repositorio/facturas"
paquetes="php-cli php-odbc php-fpdf unixodbc odbc-mariadb"
if ! dpkg -s $paquetes > /dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $paquetes > /dev/null
fi
if ! grep -q '^\[SQL Server Native Client 10.0\]' /etc/odbcinst.ini 2> /dev/null; then
    printf '[SQL Server Native Client 10.0]\nDescription=MariaDB ODBC, en lugar de SQL Server\nDriver=%s\n' \
        "$(dpkg -L odbc-mariadb | grep 'libmaodbc.so$' | head -n 1)" >> /etc/odbcinst.ini
fi
ln -sf "$(command -v php)" "$trabajo/qrcode/php/php"
if [ "$trabajo" != "$raiz/app" ]; then
    for archivo in xslt enviaAcuseCancelacion.xml; do
        [ ! -e "$raiz/app/$archivo" ] || cp -r "$raiz/app/$archivo" "$trabajo/"
    done
fi

if [ -n "$($sql -N -e "show tables from $base like 'parametros'")" ]; then
    exit 0
fi
$sql $base < "$raiz/sql/esquema.sql"

# Test CSD: RSA 1024; its serial number is the 20 ASCII digits of the certificate number
csd=$(mktemp -d)
numero=30001000000300023708
openssl req -x509 -newkey rsa:1024 -nodes -keyout "$csd/llave.pem" -out "$csd/cert.pem" -days 3650 \
    -subj "/CN=CSD DE PRUEBA EMISOR/O=EMISOR DE PRUEBA/x500UniqueIdentifier=AAA010101AAA" \
    -set_serial "0x$(printf %s $numero | xxd -p)" 2>/dev/null
openssl x509 -in "$csd/cert.pem" -outform DER -out "$csd/cert.der"
openssl pkcs8 -topk8 -v2 des3 -v2prf hmacWithSHA1 -in "$csd/llave.pem" -outform DER -out "$csd/llave.der" \
    -passout pass:12345678a
hex() { xxd -p "$1" | tr -d '\n'; }
logo=$(base64 -w0 "$raiz/src/main/resources/interfaz/logoatio.jpg")
repositorio="$trabajo/repositorio"

$sql $base <<EOF
insert into certificados (id, certificado, llave, pass) values (1, 0x$(hex "$csd/cert.der"), 0x$(hex "$csd/llave.der"), '12345678a');
insert into emisores (csc, rfc, nombre, calle, numexterior, numinterior, colonia, localidad, referencia, municipio, estado, pais, cp, telefono, fax, correo, leyenda)
values (1, 'AAA010101AAA', 'EMISOR DE PRUEBA SA DE CV', 'AV. REFORMA', '100', 'A', 'CENTRO', 'MONTERREY', '', 'MONTERREY', 'NUEVO LEON', 'MEXICO', '64000', '8180000000', '8180000001', 'facturas@emisor.example', 'Gracias por su compra');
insert into folios (serie, foliodesde, foliohasta, folio, anoaprobacion, numaprobacion, tipocfd, e_calle, e_colonia, e_cp, e_estado, e_localidad, e_municipio, e_numexterior, e_numinterior, e_pais, e_referencia)
values ('A', 1, 1000, 0, 2010, 12345, 1, 'AV. REFORMA', 'CENTRO', '64000', 'NUEVO LEON', 'MONTERREY', 'MONTERREY', '100', 'A', 'MEXICO', '');
insert into elpp100 (id, serial) values (1, '$numero');
insert into parametros (cve_parm, valor) values
 (2, 'smtp'), (3, 'localhost'), (4, 'facturas@emisor.example'), (5, 'facturas'), (6, 'secreto'), (7, 'N'), (8, ''), (12, ''),
 (100, 'smtp'), (101, 'localhost'), (102, '3025'), (103, 'facturas@emisor.example'), (104, 'facturas'), (105, 'secreto'),
 (106, 'N'), (107, ''), (200, ''), (201, 'edifact'), (202, 'edifact'),
 (301, 'Estimado #NOMBRE: le enviamos su factura #SERIE #FOLIO.'), (400, '$repositorio'), (401, 'N'), (403, ''),
 (500, '$logo'), (501, '$logo'), (600, 'PRUEBAS');
EOF
for plantilla in "$raiz"/app/plantillas/FORMATO_*.php; do
    [ -f "$plantilla" ] || continue
    formato=$(basename "$plantilla" .php); formato=${formato#FORMATO_}
    texto=$(base64 -w0 "$plantilla")
    $sql $base -e "insert into plantillas (formato, plantilla, formato_checksum) values ('$formato', '$texto', '$(printf %s "$texto" | md5sum | cut -d' ' -f1)')"
done
rm -rf "$csd"
