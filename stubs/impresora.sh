#!/bin/bash
# Printers for tries and tests on this machine: CUPS with the cups-pdf driver, which writes each job as a
# PDF in ~/PDF (cups-bsd gives the JVM its lpr). Queues: "PDF" (the default printer) and "Facturas" (a printer named in conn_encabezado.impresora).
set -e
if ! dpkg -s cups cups-bsd printer-driver-cups-pdf > /dev/null 2>&1; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq cups cups-bsd printer-driver-cups-pdf > /dev/null
fi
lpstat -r 2> /dev/null | grep -qx 'scheduler is running' || cupsd
for i in $(seq 1 20); do lpstat -r 2> /dev/null | grep -qx 'scheduler is running' && break; sleep 0.5; done
for cola in PDF Facturas; do
    lpstat -p "$cola" > /dev/null 2>&1 || lpadmin -p "$cola" -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd 2> /dev/null
done
lpadmin -d PDF
