-- STAND-IN (test support): the schema of the company's SQL Server databases as far as the
-- MobileWaiterSL app uses them (restaurant tables, the adminsl..* tables, the hotel tables),
-- written for the H2 database that stands in for SQL Server (MODE=MSSQLServer).
-- It holds the tables, column names and defaults that the app's SQL relies on.
-- Loaded by stubs.StubServer on every start (after DROP ALL OBJECTS), through the same T-SQL
-- adaptation as the app's statements (stubs.TSql). Only the first block is H2-specific.
-- Types: bit -> H2 BOOLEAN (JSON true/false), datetime -> TIMESTAMP, char(n) is blank-padded
-- and compared trailing-blank-insensitively as in SQL Server, text is a CLOB.

-- ---------------------------------------------------------------- H2 glue
-- Case-insensitive comparisons and LIKE, as under SQL Server's default CI collation.
SET COLLATION ENGLISH STRENGTH SECONDARY;
-- adminsl..x is rewritten to schema adminsl (TSql.translate); dbo holds the scalar function.
CREATE SCHEMA adminsl;
CREATE SCHEMA dbo;
CREATE ALIAS dbo.PrelMemo FOR 'stubs.TSql.prelMemo';
CREATE ALIAS REPLICATE FOR 'stubs.TSql.replicate';
CREATE ALIAS LEN_T FOR 'stubs.TSql.lenT';

-- ---------------------------------------------------------------- restaurant database
CREATE TABLE gene_genunit (
    ULTIM_NRI   char(10)     NOT NULL DEFAULT '0000000000',
    id_sesiune  varchar(50)  NOT NULL DEFAULT '',
    act_time    datetime     NOT NULL DEFAULT '1900-01-01',
    tva_redus   bit          NOT NULL DEFAULT 0,
    cod_fiscal  varchar(20)  NOT NULL DEFAULT '',
    denumire    varchar(100) NOT NULL DEFAULT '',
    slid        int          NOT NULL DEFAULT 1
);

CREATE TABLE gest_comanda (
    nr_intern   char(10)     NOT NULL,
    tip_docum   char(3)      NOT NULL DEFAULT '',
    data        datetime     NULL,
    ora         char(8)      NOT NULL DEFAULT '',
    nr_masa     char(4)      NOT NULL DEFAULT '',
    cod_ospata  int          NOT NULL DEFAULT 0,
    id_aplicat  char(2)      NOT NULL DEFAULT '',
    inchis      bit          NOT NULL DEFAULT 0,
    lansat      bit          NOT NULL DEFAULT 0,
    cod_stare   char(5)      NOT NULL DEFAULT '',
    la_pachet   bit          NOT NULL DEFAULT 0,
    suma_docv   numeric(14,2) NOT NULL DEFAULT 0,
    suma_doc    numeric(14,2) NOT NULL DEFAULT 0,
    idplata     int          NOT NULL DEFAULT 0,
    oraf        char(8)      NOT NULL DEFAULT '',
    part_crean  char(10)     NOT NULL DEFAULT '',
    obiect      varchar(254) NOT NULL DEFAULT ''
);

CREATE TABLE gest_esalon (
    nr_intern   char(10)     NOT NULL,
    cod         varchar(20)  NOT NULL,
    cod_gest    char(4)      NOT NULL DEFAULT '',
    cantitate   numeric(14,3) NOT NULL DEFAULT 0,
    suma        numeric(14,2) NOT NULL DEFAULT 0,
    pu_vanzare  numeric(14,2) NOT NULL DEFAULT 0,
    nr_intpoz   char(10)     NOT NULL DEFAULT '',
    stare_prod  char(1)      NOT NULL DEFAULT '',
    obspoz      text         NULL,
    poz         int          NOT NULL DEFAULT 0,
    k_tva_poz   int          NOT NULL DEFAULT 0,
    nr_bon      int          NOT NULL DEFAULT 0,
    procent     numeric(6,2) NOT NULL DEFAULT 0
);

-- products and groups (tip = 'G'); cod is varchar: the app compares it untrimmed
CREATE TABLE gest_nomencla (
    cod         varchar(20)  NOT NULL,
    denumire    varchar(100) NOT NULL DEFAULT '',
    cod_produs  char(10)     NOT NULL DEFAULT '',
    um          char(5)      NOT NULL DEFAULT '',
    tip         char(1)      NOT NULL DEFAULT '',
    cod_grupa   varchar(20)  NOT NULL DEFAULT '',
    cod_grupa2  varchar(20)  NOT NULL DEFAULT '',
    pret_van    numeric(14,2) NOT NULL DEFAULT 0,
    pret_van2   numeric(14,2) NOT NULL DEFAULT 0,
    pret_van3   numeric(14,2) NOT NULL DEFAULT 0,
    pu_furniz   numeric(14,4) NOT NULL DEFAULT 0,
    k_tva       int          NOT NULL DEFAULT 19,
    culoare     int          NOT NULL DEFAULT 0,
    nefract     bit          NOT NULL DEFAULT 0,
    cantaribil  bit          NOT NULL DEFAULT 0,
    reteta_var  bit          NOT NULL DEFAULT 0,
    inactiv     bit          NOT NULL DEFAULT 0,
    poz_afis    int          NOT NULL DEFAULT 0,
    fdiscount   bit          NOT NULL DEFAULT 0,
    cod_gest    char(4)      NOT NULL DEFAULT '',
    standard    varchar(50)  NOT NULL DEFAULT ''
);

CREATE TABLE gest_gestiuni (
    cod_gest    char(4)      NOT NULL,
    den_gest    varchar(50)  NOT NULL DEFAULT ''
);

CREATE TABLE gest_masa (
    numar       char(4)      NOT NULL,
    nrplan      int          NOT NULL DEFAULT 0,
    tipobj      char(1)      NOT NULL DEFAULT '',
    ptop        int          NOT NULL DEFAULT 0,
    pleft       int          NOT NULL DEFAULT 0,
    lungime     int          NOT NULL DEFAULT 0,
    marime      int          NOT NULL DEFAULT 0,
    islock      bit          NOT NULL DEFAULT 0,
    tip         char(1)      NOT NULL DEFAULT 'N',
    selclient   char(1)      NOT NULL DEFAULT '0',
    idplata     int          NOT NULL DEFAULT 0
);

CREATE TABLE gest_plan (
    idplan      int          NOT NULL,
    numeplan    varchar(50)  NOT NULL DEFAULT ''
);

CREATE TABLE gest_sectiial (
    sectie      varchar(50)  NOT NULL DEFAULT '',
    cod_grupe   varchar(100) NOT NULL DEFAULT '',
    cod_gest    char(4)      NOT NULL DEFAULT '',
    cod_plan    varchar(100) NOT NULL DEFAULT '',
    pozitie     int          NOT NULL DEFAULT 0
);

CREATE TABLE gest_grupe_pr (
    cod         varchar(20)  NOT NULL,
    cod_grupa   varchar(20)  NOT NULL
);

CREATE TABLE gest_retet_v (
    cod_gest    char(4)      NOT NULL DEFAULT '',
    nr_intern   char(10)     NOT NULL DEFAULT '',
    nr_intpoz   char(10)     NOT NULL DEFAULT '',
    cantitate   numeric(14,3) NOT NULL DEFAULT 0,
    pu          numeric(14,4) NOT NULL DEFAULT 0,
    nr_intret   char(10)     NOT NULL DEFAULT '',
    cod_ing     varchar(20)  NOT NULL DEFAULT '',
    id_etapa    char(10)     NOT NULL DEFAULT '',
    e_fix       bit          NOT NULL DEFAULT 0
);

CREATE TABLE gest_etape_rv (
    cod_produs  varchar(20)  NOT NULL DEFAULT '',
    cod_gest    char(4)      NOT NULL DEFAULT '',
    id_etapa    char(10)     NOT NULL DEFAULT '',
    nr_etapa    int          NOT NULL DEFAULT 0,
    den_etapa   varchar(50)  NOT NULL DEFAULT '',
    cant_ingr   int          NOT NULL DEFAULT 0,
    cod_grupe   varchar(100) NOT NULL DEFAULT ''
);

CREATE TABLE gest_defretet (
    cod         varchar(20)  NOT NULL DEFAULT '',
    id_etapa    char(10)     NOT NULL DEFAULT '',
    id_defret   char(10)     NOT NULL DEFAULT '',
    e_fix       bit          NOT NULL DEFAULT 0,
    e_grupa     bit          NOT NULL DEFAULT 0
);

CREATE TABLE gest_modplata (
    idplata     int          NOT NULL,
    denplata    varchar(50)  NOT NULL DEFAULT '',
    codplata    char(5)      NOT NULL DEFAULT '',
    tip         char(5)      NOT NULL DEFAULT '',
    nu_combin   bit          NOT NULL DEFAULT 0,
    e_fiscal    bit          NOT NULL DEFAULT 0,
    inactiv     bit          NOT NULL DEFAULT 0
);

CREATE TABLE gest_complata (
    idplata     int          NOT NULL DEFAULT 0,
    nr_intern   char(10)     NOT NULL DEFAULT '',
    suma_plata  numeric(14,2) NOT NULL DEFAULT 0
);

CREATE TABLE gest_inchid (
    data_econo  datetime     NOT NULL
);

-- online orders
CREATE TABLE gest_com_on (
    id_com      int          NOT NULL,
    nr_comanda  varchar(20)  NOT NULL DEFAULT '',
    data_com    datetime     NULL,
    stare       varchar(10)  NULL,
    nume_p      varchar(100) NOT NULL DEFAULT '',
    telefon_p   varchar(30)  NOT NULL DEFAULT '',
    judet_p     varchar(50)  NOT NULL DEFAULT '',
    localit_p   varchar(50)  NOT NULL DEFAULT '',
    adresa_p    varchar(200) NOT NULL DEFAULT '',
    nume_f      varchar(100) NOT NULL DEFAULT '',
    telefon_f   varchar(30)  NOT NULL DEFAULT '',
    judet_f     varchar(50)  NOT NULL DEFAULT '',
    localit_f   varchar(50)  NOT NULL DEFAULT '',
    adresa_f    varchar(200) NOT NULL DEFAULT '',
    judet_l     varchar(50)  NOT NULL DEFAULT '',
    localit_l   varchar(50)  NOT NULL DEFAULT '',
    adresa_l    varchar(200) NOT NULL DEFAULT '',
    observatii  text         NULL,
    slstamp     varchar(30)  NOT NULL DEFAULT '',
    slid        int          NOT NULL DEFAULT 0,
    val_com     numeric(14,2) NOT NULL DEFAULT 0,
    cod_ospata  int          NOT NULL DEFAULT 0,
    nr_masa     char(4)      NULL
);

CREATE TABLE gest_com_p_on (
    id_com      int          NOT NULL,
    denumire    varchar(100) NOT NULL DEFAULT '',
    cod_produs  varchar(20)  NOT NULL DEFAULT '',
    cantitate   numeric(14,3) NOT NULL DEFAULT 0,
    pret_vanz   numeric(14,2) NOT NULL DEFAULT 0,
    obs_prod    varchar(200) NOT NULL DEFAULT '',
    id_poz_com  int          NOT NULL DEFAULT 0,
    slid        int          NOT NULL DEFAULT 0,
    cod_intern  varchar(20)  NOT NULL DEFAULT ''
);

-- partners (customers); gru_binar must stay char(n), blank-padded (RIGHT(gru_binar,1) = ' ')
CREATE TABLE gene_partener (
    cod_parten  char(10)     NOT NULL,
    den_parten  varchar(100) NOT NULL DEFAULT '',
    den_refer   varchar(100) NOT NULL DEFAULT '',
    email       varchar(100) NOT NULL DEFAULT '',
    telefconta  varchar(30)  NOT NULL DEFAULT '',
    contact     varchar(50)  NOT NULL DEFAULT '',
    cod_fiscal  varchar(20)  NOT NULL DEFAULT '',
    cod_card    char(10)     NOT NULL DEFAULT '',
    gru_binar   char(10)     NOT NULL DEFAULT ''
);

-- ---------------------------------------------------------------- hotel tables (jTDS / JDBC side)
CREATE TABLE gest_hcamere (
    cod_cam     varchar(10)  NOT NULL,
    etaj        int          NOT NULL DEFAULT 0,
    pozitie     int          NOT NULL DEFAULT 0,
    den_cam     varchar(20)  NOT NULL DEFAULT '',
    cod_stare   char(5)      NOT NULL DEFAULT '',
    inactiv     bit          NOT NULL DEFAULT 0
);

CREATE TABLE gest_hstari (
    cod_stare   char(5)      NOT NULL,
    den_stare   varchar(30)  NOT NULL DEFAULT ''
);

CREATE TABLE gest_hcazari (
    nr_intern   char(10)     NOT NULL,
    cod_cl      char(10)     NOT NULL DEFAULT '',
    cod_cam     varchar(10)  NOT NULL DEFAULT '',
    parin_grup  bit          NOT NULL DEFAULT 0,
    copil_grup  bit          NOT NULL DEFAULT 0,
    ID_ORGANIZ  varchar(10)  NOT NULL DEFAULT '',
    datain_rez  datetime     NOT NULL DEFAULT '1900-01-01',
    dataou_rez  datetime     NOT NULL DEFAULT '1900-01-01',
    datain      datetime     NOT NULL DEFAULT '1900-01-01',
    dataou      datetime     NOT NULL DEFAULT '1900-01-01'
);

CREATE TABLE gest_hgrupuri (
    nr_intern   char(10)     NOT NULL,
    cod_cl      char(10)     NOT NULL DEFAULT '',
    den_grup    varchar(40)  NOT NULL DEFAULT '',
    ID_ORGANIZ  varchar(10)  NOT NULL DEFAULT '',
    inchis      bit          NOT NULL DEFAULT 0,
    caz_fact    bit          NOT NULL DEFAULT 0,
    datain_rez  datetime     NOT NULL DEFAULT '1900-01-01',
    dataou_rez  datetime     NOT NULL DEFAULT '1900-01-01'
);

-- stand-in's own record of POST /transferCamera (the real server's bookkeeping is not known)
CREATE TABLE gest_htransfer (
    nri_comanda char(10)     NOT NULL,
    grup        varchar(10)  NOT NULL DEFAULT '',
    nri_cazare  char(10)     NOT NULL DEFAULT '',
    data        datetime     NOT NULL DEFAULT CURRENT_TIMESTAMP
);

-- ---------------------------------------------------------------- adminsl database
CREATE TABLE adminsl.gene_applic (
    idapplic    int          NOT NULL,
    denumire    varchar(50)  NOT NULL DEFAULT '',
    configapp   text         NOT NULL DEFAULT '',
    jurnal      text         NULL
);

CREATE TABLE adminsl.gene_accuser (
    idacc       int          NOT NULL,
    UserName    varchar(50)  NOT NULL DEFAULT '',
    userpass    varchar(50)  NOT NULL DEFAULT '',
    userpass2   varchar(50)  NOT NULL DEFAULT ''
);

CREATE TABLE adminsl.gene_rol (
    idrol       int          NOT NULL,
    abreviere   varchar(10)  NOT NULL DEFAULT '',
    denumire    varchar(50)  NOT NULL DEFAULT '',
    configrol   text         NOT NULL DEFAULT ''
);

CREATE TABLE adminsl.gene_user (
    iduser      int          NOT NULL,
    idapplic    int          NOT NULL DEFAULT 2,
    idacc       int          NOT NULL,
    idrol       int          NOT NULL,
    configusr   text         NOT NULL DEFAULT '',
    culoare     int          NOT NULL DEFAULT 0
);

-- ---------------------------------------------------------------- rows the database itself holds
-- exactly one gene_genunit row, or Biblio.da_urmat gives no order number; id_sesiune '' and a non-NULL act_time, or it may wait for ever
INSERT INTO gene_genunit (ULTIM_NRI, id_sesiune, act_time, tva_redus, cod_fiscal, denumire, slid)
VALUES ('0000000000', '', '19000101', 0, 'RO12345678', 'RESTAURANT DEMO', 1);

-- application 2 = MobileWaiterSL; configapp holds KEY=value lines read by Biblio.daconfig
INSERT INTO adminsl.gene_applic (idapplic, denumire, configapp, jurnal)
VALUES (2, 'MobileWaiterSL', '', '');
