/*
 * Looks up the open order for a table and loads its order lines into a static list that other
 * screens read. consum_alip first queries gest_comanda for an open order whose trimmed table
 * number matches, then selects that order's lines joined with product, group and storage tables,
 * and maps each row into a pozcom. The result replaces arPozCom through setArPozCom, so callers
 * read the lines through getArPozCom after the call returns. The returned internal order number is
 * "" when the table has no open order.
 */
package com.example.mobilewaitersl;

import android.app.Activity;
import android.util.Log;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Time;
import java.util.ArrayList;

public class MobileWaiterSL extends Activity {
	
	/**
	 * Shared by the whole process because it is static; consum_alip replaces the list as a whole
	 * rather than changing it in place.
	 */
	public static ArrayList<pozcom>arPozCom = new ArrayList<pozcom>();

	public static ArrayList<pozcom> getArPozCom() {
		return arPozCom;
	}

	public static void setArPozCom(ArrayList<pozcom> arPozCom) {
		MobileWaiterSL.arPozCom = arPozCom;
	}


	/**
	 * Returns the internal number of the open order for _nr_masa and refreshes arPozCom with its
	 * lines, or returns "" when none is found. _nr_masa must be non-null, because isEmpty is
	 * called on it directly.
	 */
	public static String consum_alip( String _nr_masa, int _nr_plan ) {
		   
		
		if(_nr_masa.isEmpty() || _nr_masa.equalsIgnoreCase(""))return "";
		
		
		
		String selectQuery;

		// The bound value is trimmed in Java and the column is trimmed in SQL, so a table stored
		// as " 12 " still matches an input of "12".
		selectQuery = " SELECT c.nr_intern " +
						" FROM gest_comanda c " +
						" WHERE " + 
						" c.inchis = 0 " + 
						" AND RTRIM(LTRIM(c.nr_masa)) = ?";
			
					String nr_intern = "";
				try {
					PreparedStatement myStmt = Biblio.getpSQLConn().prepareStatement(selectQuery);
					myStmt.setString(1, _nr_masa.trim());
					ResultSet myReSet = myStmt.executeQuery();
			  	      
					// Only the first row is used; with no ORDER BY, which open order wins when
					// several match is left to the database.
					if (myReSet.next()) {
						nr_intern = myReSet.getString(1);
					}
				
					myReSet.close();
					myStmt.close();
				} catch (Exception e) {
					e.printStackTrace();
					Log.v("Error connection", "" + e.getMessage());
				}

			   // With no open order found, the method returns "" here before the line query runs,
			   // so arPozCom keeps whatever an earlier call stored.
			   if(nr_intern.compareToIgnoreCase("")==0)
			    {
				   // no open order for this table
				   if(nr_intern.compareToIgnoreCase("")==0)return "";

				   Date datacom = Biblio.serverdate();
				   Time ttimecom = Biblio.servertime();
				   String timecom = ttimecom.toString();
				   try {
					   Statement myStmt = Biblio.getpSQLConn().createStatement();
					   String sql2 = "INSERT INTO gest_comanda (tip_docum, nr_intern, data, ora, nr_masa, cod_ospata, id_aplicat) VALUES ('COM','" + nr_intern + "', '" + datacom.toString() + "', '" + timecom + "', '" + _nr_masa + "', " + Biblio.getOapplic_iduser() + ", 'AN')";
						 
					   myStmt.executeUpdate(sql2);
					   myStmt.close();
				   } catch (Exception e) {
					   e.printStackTrace();
					   Log.v("Error connection", "" + e.getMessage());
				   }

			    }

			   //cautare pozitii comanda
	    	   selectQuery = "SELECT nomencla.denumire" + 
	    				", esalon.cantitate" + 
	    				", CASE WHEN esalon.cantitate=0 THEN CAST(esalon.suma - esalon.suma AS NUMERIC(14,2)) ELSE CAST(ROUND(esalon.suma/esalon.cantitate, 2) AS NUMERIC(14,2)) END AS pu" + 
	    				", esalon.stare_prod" + 
	    				", nomencla.cod AS cod" + 
	    				", nomencla.cod_produs AS cod_produs" + 
	    				", gestiuni.den_gest" + 
	    				", esalon.nr_bon" + 
	    				", esalon.poz" + 
	    				", esalon.pu_vanzare" + 
	    				", gr.standard" + 
	    				",esalon.nr_intpoz" + 
	    				", nomencla.tip" + 
	    				", gestiuni.cod_gest" + 
	    				", esalon.procent" + 
	    				", nomencla.um" + 
	    				", dbo.PrelMemo(esalon.obspoz, 'PREPARARE:', 200) AS preparare" + 
	    				", esalon.suma" +		
	    				" FROM gest_comanda comanda, gest_esalon esalon, " + 
	    				" gest_nomencla nomencla, gest_nomencla gr, " + 
	    				"gest_gestiuni gestiuni " + 
	    				" WHERE(comanda.inchis = 0) " + 
	    				" AND gestiuni.cod_gest = esalon.cod_gest " +
	    				" AND nomencla.cod = esalon.cod " + 
	    				" AND nomencla.cod_grupa = gr.cod " + 
	    				" AND comanda.nr_intern = esalon.nr_intern " + 
	    				" AND comanda.nr_intern = ? " +
	    				" ORDER BY esalon.poz ";

	    	  // The query lists the order's lines by esalon.poz; its pu column is suma divided by
	    	  // cantitate, rounded to 2 places, e.g. 25.00 / 3 gives 8.33, and a quantity of 0
	    	  // yields suma - suma (zero) instead of a division by zero.
	    	  PreparedStatement myPozStmt = null;
	    	  try {
	    	    myPozStmt = Biblio.getpSQLConn().prepareStatement(selectQuery);
	    	    myPozStmt.setString(1, nr_intern);
	    	    ResultSet myPosReSet = myPozStmt.executeQuery();
	    	  	      
	    	  pozcom rPozCom;

	    	  // Rows are collected in a local list and published only after the loop, so readers
	    	  // never see a half-filled list.
	    	  ArrayList<pozcom> arPozCom_l = new ArrayList<pozcom>();
	    	  
	    	  
				  while (myPosReSet.next()) {
		    		  rPozCom = new pozcom();
		    		  // The getter indexes follow the column order of the SELECT above; adding or
		    		  // reordering columns there shifts every index below.
		    		  rPozCom.setDenumire(myPosReSet.getString(1));
		    		  rPozCom.setCantitate(myPosReSet.getBigDecimal(2));
		    		  rPozCom.setPu(myPosReSet.getBigDecimal(3));
		    		  rPozCom.setStare_prod(myPosReSet.getString(4));
		    		  rPozCom.setCod(myPosReSet.getString(5));
		    		  rPozCom.setCod_produs(myPosReSet.getString(6));
		    		  rPozCom.setDen_gest(myPosReSet.getString(7));
		    		  rPozCom.setNr_bon(myPosReSet.getBigDecimal(8));
		    		  rPozCom.setPoz(myPosReSet.getBigDecimal(9));
		    		  rPozCom.setPu_vanzare(myPosReSet.getBigDecimal(10));
		    		  rPozCom.setStandard(myPosReSet.getString(11));
		    		  rPozCom.setNr_intpoz(myPosReSet.getString(12));
		    		  rPozCom.setTip(myPosReSet.getString(13));
		    		  rPozCom.setCod_gest(myPosReSet.getString(14));
		    		  rPozCom.setProcent(myPosReSet.getBigDecimal(15));
		    		  rPozCom.setUm(myPosReSet.getString(16));
		    		  rPozCom.setPreparare(myPosReSet.getString(17));
		    		  rPozCom.setSuma(myPosReSet.getBigDecimal(18));
		    		  arPozCom_l.add(rPozCom);		    	
				  }
			
			   myPosReSet.close();
			   myPozStmt.close();

			   
			   setArPozCom(arPozCom_l); 
	    	  } catch (Exception e) {
	    		  e.printStackTrace();
	    		  Log.v("Error connection", "" + e.getMessage());
	    		  // On any failure the statement is closed if it was created, and the list is
	    		  // reset to empty so callers do not show stale lines.
	    		  try { if (myPozStmt != null) myPozStmt.close(); } catch (Exception e2) { }
	    		  setArPozCom(new ArrayList<pozcom>());
	    	  }
			   
		   return nr_intern;
	}

    

}
