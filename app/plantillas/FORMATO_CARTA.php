<?php
// Formato CARTA: representación impresa de un CFDI 3.2, hecha con FPDF.
// La incluye el script que EdifactMx escribe por documento (qrcode/<UUID>.php), que antes deja
// $row_factura (el registro de cot_registros), $conexion (ODBC) y $cve_cotizacion; este formato deja $pdf.
require_once 'fpdf/fpdf.php';

class FacturaPDF extends FPDF
{
    // EdifactMx llama Output($archivo) para escribir el archivo, como en FPDF 1.7
    function Output($dest = '', $name = '', $isUTF8 = false)
    {
        if ($name == '' && strlen($dest) > 1) {
            $name = $dest;
            $dest = 'F';
        }
        return parent::Output($dest, $name, $isUTF8);
    }

    function Footer()
    {
        $this->SetY(-12);
        $this->SetFont('Arial', 'I', 7);
        $this->Cell(0, 5, texto('Este documento es una representación impresa de un CFDI - Página ') . $this->PageNo() . '/{nb}', 0, 0, 'C');
    }
}

function texto($s)
{
    return iconv('UTF-8', 'windows-1252//TRANSLIT', (string) $s);
}

function dato($campo)
{
    global $row_factura;
    return texto(isset($row_factura[$campo]) ? trim($row_factura[$campo]) : '');
}

$pdf = new FacturaPDF('P', 'mm', 'Letter');
$pdf->AliasNbPages();
$pdf->AddPage();
if (is_file('../img/logo1.jpg')) {
    $pdf->Image('../img/logo1.jpg', 10, 10, 35);
}

if (dato('cancelado') == 'C') {
    $pdf->SetFont('Arial', 'B', 40);
    $pdf->SetTextColor(200, 0, 0);
    $pdf->Text(60, 140, 'CANCELADO');
    $pdf->SetTextColor(0, 0, 0);
}

// Emisor, serie y folio
$pdf->SetFont('Arial', 'B', 12);
$pdf->SetXY(50, 10);
$pdf->Cell(100, 6, dato('emisornombre'), 0, 2);
$pdf->SetFont('Arial', '', 8);
$pdf->MultiCell(100, 4, 'RFC ' . dato('emisorrfc') . "\n" . dato('emisorcalle') . ' ' . dato('emisornoexterior') . ' '
    . dato('emisornointerior') . ', COL. ' . dato('emisorcolonia') . "\n" . dato('emisormunicipio') . ', '
    . dato('emisorestado') . ', ' . dato('emisorpais') . ', C.P. ' . dato('emisorcodigopostal'));
$pdf->SetXY(150, 10);
$pdf->SetFont('Arial', 'B', 11);
$pdf->Cell(56, 6, 'FACTURA ' . dato('serie') . ' ' . dato('folio'), 1, 2, 'C');
$pdf->SetFont('Arial', '', 8);
$pdf->Cell(56, 5, 'Fecha: ' . dato('fecha'), 1, 2, 'C');
$pdf->Cell(56, 5, 'Certificado: ' . dato('nocertificado'), 1, 2, 'C');
$pdf->Cell(56, 5, texto('Tipo: ') . dato('tipodecomprobante'), 1, 2, 'C');

// Receptor
$pdf->SetXY(10, 42);
$pdf->SetFont('Arial', 'B', 9);
$pdf->Cell(0, 6, 'Cliente', 'B', 1);
$pdf->SetFont('Arial', '', 8);
$pdf->MultiCell(0, 4, dato('receptornombre') . "\nRFC " . dato('receptorrfc') . "\n" . dato('receptorcalle') . ' '
    . dato('receptornoexterior') . ' ' . dato('receptornointerior') . ', COL. ' . dato('receptorcolonia') . ', '
    . dato('receptormunicipio') . ', ' . dato('receptorestado') . ', ' . dato('receptorpais') . ', C.P. '
    . dato('receptorcodigopostal'));
$pdf->Ln(3);

// Conceptos
$pdf->SetFont('Arial', 'B', 8);
$pdf->SetFillColor(220, 220, 220);
$anchos = array(20, 25, 101, 25, 25);
$titulos = array('Cantidad', 'Unidad', texto('Descripción'), 'Precio', 'Importe');
foreach ($titulos as $i => $titulo) {
    $pdf->Cell($anchos[$i], 6, $titulo, 1, 0, 'C', true);
}
$pdf->Ln();
$pdf->SetFont('Arial', '', 8);
$partidas = odbc_exec($conexion, "select cantidad, des_unidadmedida, des_comentarios_partida, precio_publico, imp_partida"
    . " from detalle_cotizacion where cve_cotizacion = '" . str_replace("'", "''", $cve_cotizacion) . "' order by posicion");
while ($partidas && ($partida = odbc_fetch_array($partidas))) {
    $pdf->Cell($anchos[0], 5, number_format($partida['cantidad'], 2), 'LR', 0, 'R');
    $pdf->Cell($anchos[1], 5, texto($partida['des_unidadmedida']), 'LR', 0, 'C');
    $pdf->Cell($anchos[2], 5, texto($partida['des_comentarios_partida']), 'LR');
    $pdf->Cell($anchos[3], 5, '$' . number_format($partida['precio_publico'], 2), 'LR', 0, 'R');
    $pdf->Cell($anchos[4], 5, '$' . number_format($partida['imp_partida'], 2), 'LR', 1, 'R');
}
$pdf->Cell(array_sum($anchos), 0, '', 'T', 1);

// Totales
$pdf->Ln(2);
$pdf->SetFont('Arial', 'B', 9);
$pdf->Cell(146, 5, 'Subtotal', 0, 0, 'R');
$pdf->Cell(50, 5, '$' . number_format((float) $row_factura['subtotal'], 2), 0, 1, 'R');
$pdf->Cell(146, 5, 'Impuestos', 0, 0, 'R');
$pdf->Cell(50, 5, '$' . number_format((float) $row_factura['total'] - (float) $row_factura['subtotal'], 2), 0, 1, 'R');
$pdf->Cell(146, 5, 'Total', 0, 0, 'R');
$pdf->Cell(50, 5, '$' . number_format((float) $row_factura['total'], 2) . ' ' . dato('moneda'), 0, 1, 'R');
$pdf->Ln(4);

// Timbre fiscal digital
$pdf->SetFont('Arial', 'B', 7);
$pdf->Cell(0, 4, 'Folio fiscal (UUID): ' . dato('uuid') . '    Fecha de timbrado: ' . dato('fechatimbrado')
    . '    Certificado SAT: ' . dato('nocertificadosat'), 0, 1);
$pdf->SetFont('Arial', '', 6);
foreach (array('sellodigital' => 'Sello digital del CFDI', 'sellosat' => 'Sello del SAT',
               'cadenaoriginal' => 'Cadena original del complemento de certificación digital del SAT') as $campo => $titulo) {
    $pdf->SetFont('Arial', 'B', 6);
    $pdf->Cell(0, 4, texto($titulo . ':'), 0, 1);
    $pdf->SetFont('Arial', '', 6);
    $pdf->MultiCell(0, 3, dato($campo));
}
?>
