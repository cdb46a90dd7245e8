/*
 * Hands out unique integers per sequence name by reserving blocks of ten from a row of the
 * Sequencer table, which stores the last reserved seed. getInstance keeps one cached Sequencer per
 * name. next() serves values from the current block and calls reseed() when no block is held or
 * the block is used up. reseed() reads the stored seed and claims the following one with an update
 * that only matches if lastUpdate is unchanged, retrying otherwise. A missing row is inserted by
 * create(), and a seed of -1 means no block is held.
 */
package org.melvenia.dbhelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Obtiene secuencias de numeros unicos, independientes del motivo. Utiliza una
 * tabla Sequencer( name, seed, lastUpdate ) para guardar las semillas.
 */
public class Sequencer {
	
	static Logger logger =  Logger.getLogger(Sequencer.class.getName());

	/**
	 * Block size: seed s covers the values s*10 through s*10+9.
	 */
	private static final int MAX_KEYS = 10;

	private static final Hashtable secuenciadores = new Hashtable();
	public static final Sequencer getInstance(String name){
		// Locking the map means callers with the same name always get the same instance, so its
		// synchronized next() serialises them.
		synchronized(secuenciadores){
			if (!secuenciadores.containsKey(name)){
				Sequencer s = new Sequencer(name);
				secuenciadores.put(name, s);
				return s;
			}
			return (Sequencer)secuenciadores.get(name);
		}
	}
	
	private String name = null;
	/**
	 * Stays -1 until a block is claimed; secuencia is the offset of the last value handed out
	 * within that block.
	 */
	private int seed = -1;
	private int secuencia = 0;
	
	private Sequencer(String name){
		super();
		this.name = name;
	}

	private static final String CREATE_SEQ= "INSERT INTO Sequencer ( name, seed, lastUpdate ) VALUES ( ?, ?, ? )";
	private static final int INS_NAME = 1;
	private static final int INS_SEED = 2;
	private static final int INS_UPDATE = 3;
	private void create() throws PersistenceException{
		PreparedStatement pS = null;
		try{
			pS = DataSource.getInstance().getPreparedStatement(CREATE_SEQ);
			pS.setString(INS_NAME, this.name);
		    // A new row starts at seed 0; if a block was already held, the row is recreated at
		    // seed+1 so that block is not issued again.
		    if (seed > -1){
		    	pS.setInt(INS_SEED, seed + 1);
		    }else{
		    	pS.setInt(INS_SEED, 0);
		    }
			// The millisecond clock, cut to an int, acts as the row's version stamp that the
			// conditional update in reseed() compares against.
			pS.setInt(INS_UPDATE, (int)System.currentTimeMillis());
			int result = pS.executeUpdate();
			if (result == 1){
			    if (seed > -1)
			    	seed ++;
			    else
			    	seed = 0;
			}else{
			    throw new PersistenceException("No row was inserted");
			}
		}catch (SQLException sqle){
			logger.log(Level.SEVERE, sqle.getLocalizedMessage());
			throw new PersistenceException(sqle);
		}finally{
			if (pS != null)
				try{pS.close();}catch (SQLException sqle){}
		}
	}
	
	public synchronized int next() throws PersistenceException{
		// Example: with seed 5, after reseed secuencia is -1, so successive calls return 50
		// through 59; on the next call secuencia+1 is 10 and a new seed is claimed.
		if (this.seed == -1 || secuencia + 1 >= MAX_KEYS){
			this.reseed();
		}
		this.secuencia ++;
		int retorno = (this.seed * MAX_KEYS) + this.secuencia;
		return retorno;
	}
	
    private static final String FIND_SEQ = "SELECT seed, lastUpdate FROM Sequencer WHERE name = ?";
	private static final int SEL_NAME = 1;
	private static final int SEL_SEED = 1;
	private static final int SEL_UPDATE = 2;
	private static String UPDATE_SEQ = "UPDATE Sequencer SET seed = ?, lastUpdate = ? WHERE name = ? AND lastUpdate = ?";
	private static final int UPD_SEED = 1;
	private static final int UPD_SET_UPDATE = 2;
	private static final int UPD_NAME = 3;
	private static final int UPD_WHERE_UPDATE = 4;
	private void reseed() throws PersistenceException{
		PreparedStatement pS = null;
		ResultSet rS = null;
		try{

			// Loops until a seed is claimed, either by inserting a new row or by a conditional
			// update that matched.
			do{
				pS = DataSource.getInstance().getPreparedStatement(FIND_SEQ);
				pS.setString(SEL_NAME, this.name);
				rS = pS.executeQuery();
				if (!rS.next()){

					//El nombre es nuevo
					if (rS != null)
						try{rS.close();}catch (SQLException sqle){}
					rS = null;
					if (pS != null)
						try{pS.close();}catch (SQLException sqle){}
					pS = null;
					create();
				}else{
					// Takes the block after the stored one; last is the stamp the update must
					// still find on the row.
					this.seed = rS.getInt(SEL_SEED) + 1;
					int last = rS.getInt(SEL_UPDATE);

					if (rS != null)
						try{rS.close();}catch (SQLException sqle){}
					rS = null;
					if (pS != null)
						try{pS.close();}catch (SQLException sqle){}
					pS = null;

					// Solo actualiza si nadie ha cambiado la semilla desde la lectura
					pS = DataSource.getInstance().getPreparedStatement(UPDATE_SEQ);
					pS.setInt(UPD_SEED, this.seed);
					pS.setInt(UPD_SET_UPDATE, (int)System.currentTimeMillis());
					pS.setString(UPD_NAME, this.name);
					pS.setInt(UPD_WHERE_UPDATE, last);
					int updated = pS.executeUpdate();
					try{pS.close();}catch (SQLException sqle){}
					pS = null;
					// Zero rows means the row changed since the read, so the loop rereads it and
					// tries the following seed.
					if (updated != 1){
						this.seed = -1;
					}
				}
			}while(this.seed == -1);
			// Set to -1 so the first next() after a reseed increments it to offset 0.
			this.secuencia = -1;
		}catch (SQLException sqle){
			// No seed was claimed, so the next call must reseed again
			this.seed = -1;
			throw new PersistenceException(sqle);
		}finally{
			if (rS != null)
				try{rS.close();}catch (SQLException sqle){}
			if (pS != null)
				try{pS.close();}catch (SQLException sqle){}
		}
	}

	/**
	 * Returns -1 when the sequence cannot be advanced, after printing the error, instead of
	 * throwing.
	 */
	public static long getNextIdByName(String secuencer_id) {
		long seq = -1L;
		try {
			seq = getInstance(secuencer_id).next();
		} catch (PersistenceException e) {
			e.printStackTrace();
		}
		return seq;
	}

}
