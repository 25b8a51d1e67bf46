-- STAND-IN example data (test support): a small restaurant for a person trying the app against
-- stubs.StubServer. Loaded after stubs/schema.sql, through the same T-SQL adaptation, e.g.
--   mvn -q test-compile exec:java -Dexec.mainClass=stubs.StubServer -Dexec.classpathScope=test \
--       -Dexec.args="3000 1433 stubs/example-data.sql"
-- Log in as OSPATAR (waiter, password 1234) or ADMIN (administrator, password 4321).
-- Passwords are stored encoded as Biblio.decode expects (digit d is stored as (11 - d) mod 10:
-- 1234 -> 0987, 4321 -> 7890).

-- ---------------------------------------------------------------- users (adminsl database)
INSERT INTO adminsl..gene_rol (idrol, abreviere, denumire, configrol) VALUES (1, 'ADM', 'Administrator', '');
INSERT INTO adminsl..gene_rol (idrol, abreviere, denumire, configrol) VALUES (2, 'OSP', 'Ospatar', '');

INSERT INTO adminsl..gene_accuser (idacc, UserName, userpass, userpass2) VALUES (1, 'ADMIN', '7890', '');
INSERT INTO adminsl..gene_accuser (idacc, UserName, userpass, userpass2) VALUES (2, 'OSPATAR', '0987', '');

-- culoare is a BGR colour: 255 = red, 16711680 = blue
INSERT INTO adminsl..gene_user (iduser, idapplic, idacc, idrol, configusr, culoare) VALUES (1, 2, 1, 1, '', 255);
INSERT INTO adminsl..gene_user (iduser, idapplic, idacc, idrol, configusr, culoare) VALUES (2, 2, 2, 2, '', 16711680);

-- ---------------------------------------------------------------- floor plan and tables
INSERT INTO gest_plan (idplan, numeplan) VALUES (1, 'SALA');

-- ptop: columns from the right edge, pleft: rows from the top (PlanMasa.get_mese); tip N = normal table
INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip, selclient, idplata) VALUES ('1', 1, '', 4, 3, 3, 3, 0, 'N', '0', 0);
INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip, selclient, idplata) VALUES ('2', 1, '', 10, 3, 3, 3, 0, 'N', '0', 0);
INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip, selclient, idplata) VALUES ('3', 1, '', 4, 8, 3, 3, 0, 'N', '0', 0);
INSERT INTO gest_masa (numar, nrplan, tipobj, ptop, pleft, lungime, marime, islock, tip, selclient, idplata) VALUES ('4', 1, '', 10, 8, 3, 3, 0, 'N', '0', 0);

-- ---------------------------------------------------------------- stock locations, sections, products
INSERT INTO gest_gestiuni (cod_gest, den_gest) VALUES ('BUCA', 'BUCATARIE');
INSERT INTO gest_gestiuni (cod_gest, den_gest) VALUES ('BAR', 'BAR');

-- a section shows the groups whose cod_produs is in its cod_grupe list; cod_plan '' = every plan
INSERT INTO gest_sectiial (sectie, cod_grupe, cod_gest, cod_plan, pozitie) VALUES ('Bar', 'B', 'BAR', '', 1);
INSERT INTO gest_sectiial (sectie, cod_grupe, cod_gest, cod_plan, pozitie) VALUES ('Bucatarie', 'M', 'BUCA', '', 2);

-- groups (tip G); GRDIV holds the app's special codes and belongs to no section
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, poz_afis) VALUES ('GRBAU', 'BAUTURI', 'B', '', 'G', '', 'BAR', 1);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, poz_afis) VALUES ('GRMAN', 'MANCARE', 'M', '', 'G', '', 'BUCA', 2);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, poz_afis) VALUES ('GRDIV', 'DIVERSE', '', '', 'G', '', 'BAR', 9);

-- products
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('CAFEA', 'CAFEA ESPRESSO', 'CAFEA', 'BUC', '', 'GRBAU', 8.00, 19, 1);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('APAMI', 'APA MINERALA 0.5L', 'APAMI', 'BUC', '', 'GRBAU', 6.50, 9, 2);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('BERE5', 'BERE 0.5L', 'BERE5', 'BUC', '', 'GRBAU', 12.00, 19, 3);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('CIORB', 'CIORBA DE LEGUME', 'CIORB', 'POR', '', 'GRMAN', 18.00, 9, 1);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('SNITL', 'SNITEL DE PUI', 'SNITL', 'POR', '', 'GRMAN', 32.50, 9, 2);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, pret_van, k_tva, poz_afis) VALUES ('PAPAN', 'PAPANASI', 'PAPAN', 'POR', '', 'GRMAN', 22.00, 9, 3);

-- the app's special codes: course separators, tip, discounts per VAT rate (DISC8 0%, DISC7 5%, DISC6 9%, DISC5 19%)
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('FELP1', '----- FELUL 1 -----', '', 'BUC', 'S', 'GRDIV', 'BUCA', 9, 91);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('FELP2', '----- FELUL 2 -----', '', 'BUC', 'S', 'GRDIV', 'BUCA', 9, 92);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('FELP3', '----- FELUL 3 -----', '', 'BUC', 'S', 'GRDIV', 'BUCA', 9, 93);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('BACSI', 'BACSIS', '', 'BUC', 'S', 'GRDIV', 'BAR', 0, 94);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('DISC5', 'DISCOUNT TVA 19%', '', 'BUC', 'S', 'GRDIV', 'BAR', 19, 95);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('DISC6', 'DISCOUNT TVA 9%', '', 'BUC', 'S', 'GRDIV', 'BAR', 9, 96);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('DISC7', 'DISCOUNT TVA 5%', '', 'BUC', 'S', 'GRDIV', 'BAR', 5, 97);
INSERT INTO gest_nomencla (cod, denumire, cod_produs, um, tip, cod_grupa, cod_gest, k_tva, poz_afis) VALUES ('DISC8', 'DISCOUNT TVA 0%', '', 'BUC', 'S', 'GRDIV', 'BAR', 0, 98);

-- ---------------------------------------------------------------- payment modes (tip '' = non-fiscal)
INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (1, 'NUMERAR', 'NUMER', 'N', 0, 1, 0);
INSERT INTO gest_modplata (idplata, denplata, codplata, tip, nu_combin, e_fiscal, inactiv) VALUES (2, 'CARD', 'CARD', 'C', 0, 1, 0);

-- ---------------------------------------------------------------- last closed economic day: yesterday
-- (PlanMasa.verificari refuses new orders when the last closed day is today)
INSERT INTO gest_inchid (data_econo) VALUES (DATEADD(day, -1, CAST(getdate() AS date)));
