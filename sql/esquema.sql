-- Esquema de la base de datos de EdifactMx E3000 (carga en MariaDB, que suple a SQL Server aquí)

-- Documentos que el ERP encola para sellar
create table conn_encabezado (
    id int auto_increment primary key,
    cia varchar(255),
    tipoDocumento varchar(255),
    serie varchar(255),
    folioSat varchar(255),
    folioErp varchar(255),
    fechaCarga varchar(255),
    fechaDocumento varchar(255),
    formato varchar(255),
    impresora varchar(255),
    numCliente varchar(255),
    rfcCliente varchar(255),
    nombreCliente varchar(255),
    calle varchar(255),
    numExterior varchar(255),
    numInterior varchar(255),
    localidad varchar(255),
    colonia varchar(255),
    municipio varchar(255),
    estado varchar(255),
    pais varchar(255),
    codigoPostal varchar(255),
    contacto varchar(255),
    telefono varchar(255),
    email varchar(500),
    login varchar(255),
    claveAddenda varchar(255),
    es varchar(255),
    claveClientePemex varchar(255),
    nota text,
    pos varchar(255),
    terminal varchar(255),
    formaPago varchar(255),
    tipoOperacion varchar(255),
    leyenda text,
    periodoDesde varchar(255),
    periodoHasta varchar(255),
    importeTotalEnLetras varchar(255),
    moneda varchar(255),
    addenda longtext,
    regimenfiscal text,
    lugarexpedicion varchar(255),
    numctapago varchar(255),
    foliofiscalorig varchar(255),
    seriefoliofiscalorig varchar(255),
    fechafoliofiscalorig varchar(255),
    numerodecuenta varchar(255),
    resumendecobranza longtext,
    saldo varchar(255),
    importeIeps float,
    porcentajeIeps float,
    importeSubtotal float,
    importeIva float,
    porcentajeIva float,
    importeRetencion float,
    porcentajeRetencion float,
    importeTotal float,
    montofoliofiscalorig float,
    retencionisr float,
    tipoCambio float
);

-- Partidas de los documentos encolados
create table conn_detalle (
    id int auto_increment primary key,
    folioErp varchar(255),
    posicion int,
    codigo varchar(255),
    cantidad float,
    concepto text,
    notaL text,
    unidadMedida varchar(255),
    precioUnitario float,
    importePartida float,
    pct_ieps float,
    ieps float,
    claveestacion varchar(255),
    numtarjeta varchar(255),
    fechahora varchar(255),
    rfc varchar(255),
    foliooperacion varchar(255),
    pct_iva float,
    iva float,
    precioPublico float,
    importeTotal float,
    noidentificacion varchar(255),
    pedimento varchar(255),
    fechapedimento varchar(255),
    aduana varchar(255)
);

-- Resultado de cada documento, que lee el ERP
create table conn_estatus (
    serie varchar(255),
    folio varchar(255),
    folioerp varchar(255),
    estatus int,
    mensaje text
);

-- Errores de validación, timbrado y cancelación
create table errores (
    folioerp varchar(255),
    serie varchar(255),
    foliosat varchar(255),
    fechadocumento varchar(255),
    codigoerror int,
    descripcionerror varchar(250)
);

-- Comprobantes sellados y timbrados
create table cot_registros (
    id int auto_increment primary key,
    version varchar(255),
    serie varchar(255),
    folio int,
    fecha datetime,
    noaprobacion int,
    anoaprobacion varchar(255),
    formadepago varchar(255),
    nocertificado varchar(255),
    subtotal float,
    total float,
    tipodecomprobante varchar(255),
    emisorrfc varchar(255),
    emisornombre varchar(255),
    emisorcalle varchar(255),
    emisornoexterior varchar(255),
    emisornointerior varchar(255),
    emisorcolonia varchar(255),
    emisorlocalidad varchar(255),
    emisorreferencia varchar(255),
    emisormunicipio varchar(255),
    emisorestado varchar(255),
    emisorpais varchar(255),
    emisorcodigopostal varchar(255),
    expedidocalle varchar(255),
    expedidonoexterior varchar(255),
    expedidonointerior varchar(255),
    expedidocolonia varchar(255),
    expedidolocalidad varchar(255),
    expedidoreferencia varchar(255),
    expedidomunicipio varchar(255),
    expedidoestado varchar(255),
    expedidopais varchar(255),
    expedidocodigopostal varchar(255),
    receptorrfc varchar(255),
    receptornombre varchar(255),
    receptorcalle varchar(255),
    receptornoexterior varchar(255),
    receptornointerior varchar(255),
    receptorcolonia varchar(255),
    receptorlocalidad varchar(255),
    receptormunicipio varchar(255),
    receptorestado varchar(255),
    receptorpais varchar(255),
    receptorcodigopostal varchar(255),
    cve_cotizacion varchar(255),
    cadenaoriginal longtext,
    sellodigital text,
    xml varchar(255),
    estado char(1),
    cancelado char(1),
    enviado char(1),
    uuid varchar(255),
    fechatimbrado varchar(255),
    nocertificadosat varchar(255),
    sellosat text,
    numerocliente varchar(255),
    xml_doc longtext,
    moneda varchar(255),
    date bigint,
    tipocomprobantedesc varchar(255),
    pdf longblob,
    xml_cancelado longtext
);

-- Datos comerciales de cada comprobante
create table cotizaciones (
    cve_cotizacion varchar(255),
    cve_cliente varchar(255),
    imp_total float,
    imp_tc float,
    ind_cotizacioncerrada char(1),
    letras varchar(255),
    imp_subtotal float,
    imp_iva float,
    imp_retencion float,
    pct_iva float,
    pct_retencion float,
    condpago varchar(255),
    serie varchar(255),
    folio varchar(255),
    nooperacion varchar(255),
    importeutilizado float,
    importedevolucion float,
    clavepemex varchar(255),
    es varchar(255),
    nota text,
    formato varchar(255),
    addenda longtext,
    leyenda text,
    observaciones longtext,
    saldo varchar(255),
    regimenfiscal text,
    lugarexpedicion varchar(255),
    numctapago varchar(255),
    foliofiscalorig varchar(255),
    seriefoliofiscalorig varchar(255),
    fechafoliofiscalorig varchar(255),
    montofoliofiscalorig float
);

-- Partidas de cada comprobante
create table detalle_cotizacion (
    cve_cotizacion varchar(255),
    num_referencia varchar(255),
    cantidad float,
    precio_publico float,
    imp_partida float,
    des_comentarios_partida varchar(255),
    des_beneficios varchar(255),
    des_unidadmedida varchar(255),
    st1 float,
    stotal float,
    imp_pu float,
    posicion int,
    estacion varchar(255),
    sic varchar(255),
    pemex varchar(255),
    rfc varchar(255),
    numtarjeta varchar(255),
    placas varchar(255),
    fechahora varchar(255),
    txr varchar(255),
    litros varchar(255),
    pct_ieps float,
    ieps float,
    iva float,
    noidentificacion varchar(255),
    ia_documentoaduana varchar(255),
    ia_fecha_expedicion varchar(255),
    ia_aduana varchar(255)
);

-- Clientes
create table receptores (
    csc varchar(20) primary key,
    rfc varchar(13),
    nombre varchar(150),
    calle varchar(100),
    numexterior varchar(20),
    numinterior varchar(20),
    colonia varchar(50),
    localidad varchar(50),
    referencia varchar(50),
    municipio varchar(50),
    estado varchar(50),
    pais varchar(50),
    cp varchar(5),
    contacto varchar(100),
    email varchar(200),
    addenda varchar(50),
    proveedor varchar(255),
    ri varchar(255)
);

-- Series y folios, con el domicilio de expedición
create table folios (
    serie varchar(255),
    foliodesde int,
    foliohasta int,
    folio int,
    anoaprobacion int,
    numaprobacion int,
    tipocfd int,
    e_calle varchar(255),
    e_colonia varchar(255),
    e_cp varchar(255),
    e_estado varchar(255),
    e_localidad varchar(255),
    e_municipio varchar(255),
    e_numexterior varchar(255),
    e_numinterior varchar(255),
    e_pais varchar(255),
    e_referencia varchar(255)
);

-- Parámetros del sistema (ver cIPantallaPrincipal)
create table parametros (
    cve_parm int primary key,
    valor longtext
);

-- Certificado de sello digital (DER) y llave privada (PKCS#8 cifrada, DER)
create table certificados (
    id int primary key,
    certificado blob,
    llave blob,
    pass varchar(255)
);

-- Datos del emisor
create table emisores (
    csc int primary key,
    calle varchar(255),
    colonia varchar(255),
    cp varchar(255),
    estado varchar(255),
    localidad varchar(255),
    municipio varchar(255),
    nombre varchar(255),
    numexterior varchar(255),
    numinterior varchar(255),
    pais varchar(255),
    referencia varchar(255),
    rfc varchar(255),
    telefono varchar(255),
    fax varchar(255),
    correo varchar(255),
    leyenda text
);

-- Plantillas PHP de los PDF de CFDI (base64) y el MD5 de ese texto
create table plantillas (
    formato varchar(255),
    plantilla longtext,
    formato_checksum varchar(255)
);

-- Número de certificado del modo CFD
create table elpp100 (
    id int primary key,
    serial varchar(255)
);
