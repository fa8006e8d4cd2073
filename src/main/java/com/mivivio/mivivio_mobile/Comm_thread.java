/*
 * Runs a Modbus TCP session in the background for a SterMainMenuActivity through
 * Mivivio_ModbusTCPSystem. Other threads queue requests with add_command and choose which
 * registers are polled with set_reg and rem_reg. run first checks the address, port, timeout and
 * slave, registers one controller, then loops every 100 ms, taking at most one command and one
 * event per pass. Events become status messages on the UI thread, and read-all events push each
 * tracked register value to SterParamActivity and raise a notification when the status register
 * changes. The registers list is shared between threads and guarded by locking on itself.
 */
package com.mivivio.mivivio_mobile;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class Comm_thread extends Thread {
	
	/**
	 * Command codes read in run. Only CONNECT, DISCONNECT and WRITE have cases there, so NONE and
	 * WAIT_CONNECT are taken off the queue with no effect.
	 */
	public static final int COMMAND_NONE = 0;
	public static final int COMMAND_CONNECT = 1;
	public static final int COMMAND_DISCONNECT = 2;
	public static final int COMMAND_WAIT_CONNECT = 3;
	public static final int COMMAND_WRITE = 4;

	/**
	 * Register that update_regs treats as the controller fault code; run tracks it from the start
	 * and rem_reg refuses to drop it.
	 */
	public static final int STATUS_REG = 4011;
	
	/**
	 * Set to 1 on EVENT_CONNECT, and back to 0 on EVENT_DISCONNECT, EVENT_CONNECT_FAILED and
	 * EVENT_DISCONNECTED.
	 */
	public int connected = 0;
	/**
	 * Checked only when EVENT_DISCONNECT arrives; set by exit and by COMMAND_DISCONNECT.
	 */
	private int want_exit = 0;
	/**
	 * Controller id from AddSterownik, used in every register call; it stays 0 until run registers
	 * the controller.
	 */
	private int STER = 0;
	
	private String ip;
	private String port;
	private String slave;
	private String tm;
	private String signal;
	
	private Mivivio_ModbusTCPSystem SerwerMDB = null;
	private SterMainMenuActivity ctx = null;
	
	/**
	 * Registers currently polled, without duplicates; it holds only registers that
	 * SetStatusReadReg accepted.
	 */
	private ArrayList<Integer> registers = new ArrayList<Integer>();
	
	/**
	 * Filled by any thread through add_command and drained only by run.
	 */
	private BlockingQueue<Comm_command> commands_queue = null;
	 
	private NotificationManager notificationManager = null;
	private Vibrator vib = null;
	
	/**
	 * Last nonzero fault value already notified, or 0 after the status register reads 0; it keeps
	 * the same fault from being notified on every read.
	 */
	private int status_error = 0;
	
	public Comm_thread(SterMainMenuActivity ctx , String ip , String port , String tm , String slave , String signal)
	{
		this.ctx = ctx;
		this.ip = ip;
		this.port = port;
		this.slave = slave;
		this.signal = signal;
		this.tm = tm;
		
		SerwerMDB = new Mivivio_ModbusTCPSystem();
		
		commands_queue = new LinkedBlockingQueue<Comm_command>();
  
        notificationManager = (NotificationManager) this.ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        vib = (Vibrator)this.ctx.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	/**
	 * Does not block; the command runs on a later pass of the loop, at most one per 100 ms.
	 */
	public void add_command(int command , int reg , int val)
	{
		commands_queue.add(new Comm_command(command,reg,val));
	}
	
	/**
	 * Ignores a register already in the list. The lock is held across the SerwerMDB call so
	 * update_regs never walks a half-changed list.
	 */
	public void set_reg(final int reg)
	{
		synchronized (registers)
		{
			final int size = registers.size();
			for(int i = 0; i < size; i++)
			{	
				if(registers.get(i) == reg)		
					return;
			}

			// If SerwerMDB rejects the register it is not tracked, so a later call tries again.
			if(SerwerMDB.SetStatusReadReg(STER, reg , true))
				registers.add(reg);
		}
	}
	
	public void rem_reg(final int reg)
	{
		
		// The status register stays tracked so fault notifications keep working.
		if(reg == STATUS_REG) return;
		
		synchronized (registers)
		{
			final int size = registers.size();
			for(int i = 0; i < size; i++)
			{	
				if(registers.get(i) == reg)	
				{
					// When SerwerMDB refuses, the register stays in the list and is still
					// forwarded. Returning right after remove keeps the cached size from being
					// used on a shorter list.
					if(SerwerMDB.SetStatusReadReg(STER, reg , false))
					{
						registers.remove(i);
						return;
					}
					return;
				}
			}
		}
	}
	
	/**
	 * Runs on EVENT_READ_ALL and forwards every tracked register value to SterParamActivity. Any
	 * exception ends this pass early.
	 */
	private void update_regs() {
		try {
			synchronized (registers) {
				
				int size = registers.size();
				
				for(int i = 0; i < size; i++)
				{
					int reg = registers.get(i);
					
					if(reg == STATUS_REG)
					{
						int val = SerwerMDB.GetValueReg(STER, reg);
						
						// Example: reads of 0, 5, 5, 0, 5 notify on the first 5 and the last 5
						// only, since the 0 resets status_error.
						if(val != 0)
						{
							if(status_error != val)
							{
								status_error = val;
								
								if(notificationManager != null)
								{
									// Sound is added only when the signal setting is the exact
									// string "true". Both branches use id 532, so a new fault
									// replaces the previous notification.
									if(signal.equals("true"))
									{
										Notification notification = new NotificationCompat.Builder(ctx)
									    .setContentTitle("MIVIVIO-MOBILE")
									    .setContentText("Awaria sterownika: " + val)
										.setSmallIcon(R.drawable.warning)
										.setOngoing(false) 
									    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
									    .build();
										notificationManager.notify(532, notification);
								}
								else
								{
									Notification notification = new NotificationCompat.Builder(ctx)
								    .setContentTitle("MIVIVIO-MOBILE")
								    .setContentText("Awaria sterownika: " + val)
									.setSmallIcon(R.drawable.warning)
									.setOngoing(false) 
								    .build();
									notificationManager.notify(532, notification);
								}
									
									// Vibration happens only together with a notification, inside
									// the notificationManager check.
									if(vib != null)
									vib.vibrate(1000);
								}
							
							}
						}
						else
							status_error = 0;
					}
					
					// Every tracked register, the status register included, is sent on, even right
					// after a fault was handled.
					send_list(reg , SerwerMDB.GetValueReg(STER, reg));
				}
			}
		} 
		catch(Exception e)
		{
			ctx.runOnUiThread(new Runnable() {
				
		        public void run() {    	
		        	
		        	ctx.OnError("Błąd podczas aktualizacji rejestrów!");
		        }
		    });
		}
	}
	
	/**
	 * The write is handed to SerwerMDB as a priority order for controller STER; no result is
	 * checked here.
	 */
	private void write_reg(int reg , int val)
	{
		SerwerMDB.AddPriorRozkaz( new Mivivio_MDBRozkaz( Mivivio_MDBRozkaz.WRITE_REG , STER , reg , val));
	}
	
	/**
	 * Only sets the flag. The loop checks it only on EVENT_DISCONNECT, so the thread keeps running
	 * until a disconnect event arrives.
	 */
	public void exit() {
		
		want_exit = 1;
	}

	/**
	 * Each setup failure shows an error, closes the activity, posts end_notif and ends the thread
	 * before any connection is tried.
	 */
	public void run() 
	{	
		InetAddress ipaddr = null;
		
		try 
		{
			ipaddr = InetAddress.getByName(ip);
	    } 
	    catch (Exception e) 
	    {
			ctx.runOnUiThread(new Runnable() {
				
		        public void run() {    	
		        	
		        	ctx.OnError("Nie można połączyć się ze sterownikiem. Sprawdź adres IP sterownika.");
		        	ctx.finish();
		        }
		    });	
			
			send_exit();
			
			return;
	    }
		
		if(ipaddr == null)
		{
			ctx.runOnUiThread(new Runnable() {
				
		        public void run() {    	
		        	
		        	ctx.OnError("Nie można połączyć się ze sterownikiem. Sprawdź adres IP sterownika.");
		        	ctx.finish();
		        }
		    });	
			
			send_exit();
			
			return;
		}
		
		// The resolved numeric address is passed on, so a host name is looked up only once.
		SerwerMDB.SetAdresIP(ipaddr.getHostAddress());
		try
		{
			SerwerMDB.SetPort(Integer.valueOf(port));
			SerwerMDB.SetTimeOut(Integer.valueOf(tm));
		}
		catch (Exception e)
		{
			// A non-numeric port or timeout closes the screen, as the IP check above does.
			ctx.runOnUiThread(new Runnable() {
				
		        public void run() {    	
		        	
		        	ctx.OnError("Błąd danych!");
		        	ctx.finish();
		        }
		    });	
			
			send_exit();
			
			return;
		}
		
		// A missing or non-numeric slave falls back to 1 instead of failing.
		int slv = 1;
		
		try{
			slv = Integer.valueOf(slave);
		}
		catch(Exception e){}
		
		// The returned id goes into STER and is used for all later register calls.
		STER = SerwerMDB.AddSterownik("Mój Sterownik" , slv , 4390 , Mivivio_ModbusTCPSystem.FORMAT_U2);
		
		// Now that STER is set, the status register is tracked with the real controller id before
		// any event is read.
		set_reg(STATUS_REG);
		
		while(true)
        {
        	// Only this thread polls the queue, so poll after the isEmpty check returns a command.
        	if(!commands_queue.isEmpty())
        	{
        		Comm_command cmd = commands_queue.poll();
        		switch(cmd.get_command())
        		{
        			case COMMAND_CONNECT:
        				
        				// Connection progress comes back later as events, not as a return value.
        				SerwerMDB.Conect();
        				break;
        				
        			case COMMAND_DISCONNECT:
        				
        				SerwerMDB.Disconect(1);
        				// Setting the flag makes the following EVENT_DISCONNECT end the thread.
        				want_exit = 1;
        				break;        			
        		
        			case COMMAND_WRITE:
        				
        				write_reg(cmd.get_reg(),cmd.get_val());
        				break;
        		}
        	}
        	
            // Events are compared one by one without else, and only one event is taken per pass.
            if(!SerwerMDB.KolejkaZdarzen.isEmpty())
	        {
	            final int event = SerwerMDB.KolejkaZdarzen.poll();
	            
            	if(event == SerwerMDB.EVENT_CONNECTING)
            	{
            		ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Łączenie...");
            			}
            		});
            	}
            	
            	if(event == SerwerMDB.EVENT_CONNECT)
            	{
            		ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Połączony");
            			}
            		});
            		
            		connected = 1;
            	}
            	
            	if(event == SerwerMDB.EVENT_DISCONNECTED)
            	{
            		ctx.runOnUiThread(new Runnable() {
            			
            			public void run() {

	            			ctx.OnError("Niestety nie udało się połączyć. Sprawdź ustawienia sterownika i połączenie sieciowe");
	            			ctx.finish();
	            			// EVENT_DISCONNECTED also closes the parameter screen. It and
	            			// EVENT_CONNECT_FAILED end the thread whether or not exit was requested.
	            			param_exit();
	            		}
	            	});
            		
            		connected = 0;
            		
            		send_exit();
            		
            		return;
            	}
	            
            	if(event == SerwerMDB.EVENT_DISCONNECT)
            	{
            		ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Rozłączony...");
            			}
            		});
            		
            		connected = 0;
            		
            		// Without an exit request the thread keeps polling after a disconnect, so a
            		// later COMMAND_CONNECT can connect again.
            		if(want_exit == 1)
            		{
            			send_exit();
            			return;
            		}
            	}

	            if(event == SerwerMDB.EVENT_CONNECT_FAILED)
	            {
	            	ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Nie udało się połączyć ze sterownikiem.");
            				ctx.finish();
            			}
            		});
	            	
	            	connected = 0;
	            	
	            	send_exit();
	            	
	            	return;
	            }
	            
	            // On each read-all event every tracked register is forwarded; see update_regs.
	            if(event == SerwerMDB.EVENT_READ_ALL)
	            {	            	
	            	update_regs();
	            }

	            // Error events only show a message; the loop and the connected flag are left
	            // unchanged.
	            if(event == SerwerMDB.EVENT_ERR_TIMEOUT)
	            {
	            	ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Błąd timeout...");
            			}
            		});
	            }
	            
	            if(event == SerwerMDB.EVENT_ERR_MDB)
	            {
	            	ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Błąd komunikacji...");
            			}
            		});
	            }
	            
	            if(event == SerwerMDB.EVENT_ERR_WRITE)
	            {
	            	ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Błąd zapisu...");
            			}
            		});
	            }
	            
	            if(event == SerwerMDB.EVENT_ERR_READ)
	            {
	            	ctx.runOnUiThread(new Runnable() {

            			public void run() {

            				ctx.OnError("Błąd odczytu...");
            			}
            		});
	            }	
            }
		    	    
            // The 100 ms sleep paces the loop; an interrupt is swallowed, so interrupting the
            // thread does not stop it.
            try
	        {
	    	    sleep(100);
	        }
	        catch (Exception e){}
        }
	}
	
	/**
	 * Only posts end_notif to the UI thread; callers return right after it to end run.
	 */
	private void send_exit()
	{
    	ctx.runOnUiThread(new Runnable() {
			
	        public void run() {    	
	        	
	        	ctx.end_notif();
	        }
	    });
	}	
	
	/**
	 * Closes the parameter screen when one is set. The static field is read again inside the lock
	 * and again when the posted task runs, and errors there are swallowed.
	 */
	private void param_exit()
	{
		if(SterParamActivity.ctx != null)
    	{
			try
			{
		    	synchronized(SterParamActivity.ctx)
		    	{
		    		if(SterParamActivity.ctx != null)
		    			SterParamActivity.ctx.runOnUiThread(new Runnable() {
		    				
		    				public void run() {
		    					
		    					try
		    					{
		    						SterParamActivity.ctx.del_regs();
		    						SterParamActivity.ctx.finish();
		    					}
		    					catch(Exception e){}
		    				}
		    			});
		    			
		    	}
			}
			catch(Exception e){}
    	}
	}
	
	/**
	 * reg and val are captured at call time, so the later UI update shows the value read in this
	 * pass. Nothing is sent while no parameter screen is set.
	 */
	private void send_list(final int reg , final int val)
	{
		if(SterParamActivity.ctx != null)
    	{
			try
			{
		    	synchronized(SterParamActivity.ctx)
		    	{
		    		if(SterParamActivity.ctx != null)
		    			SterParamActivity.ctx.runOnUiThread(new Runnable() {
		    				
		    				public void run() {
		    					
		    					try
		    					{
		    						SterParamActivity.ctx.update_val(reg, val);
		    					}
		    					catch(Exception e){}
		    				}
		    			});
		    			
		    	}
			}
			catch(Exception e){}
    	}
	}

}
