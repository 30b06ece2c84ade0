/*
 * Debug Activity for calling server API methods by hand and watching their traffic. Each button
 * handler posts its call onto a background HandlerThread, so network work stays off the UI thread.
 * It then hands refreshLog back to the UI thread, which pulls the logcat lines for the Https and
 * PushService tags into a scrolling text view. The token and FID are read from Infos once in
 * onCreate and shared by every handler. Ids, email and sequence numbers are read from EditText
 * fields when each posted task runs.
 */
package com.melrato.keybutler.util.debug;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrato.keybutler.R;
import com.melrato.keybutler.ota.api.AccountApi;
import com.melrato.keybutler.ota.api.AdminApi;
import com.melrato.keybutler.ota.api.ClientApi;
import com.melrato.keybutler.ota.api.EventApi;
import com.melrato.keybutler.ota.api.LogApi;
import com.melrato.keybutler.ota.model.Result;
import com.melrato.keybutler.ota.model.ResultWithData;
import com.melrato.keybutler.ota.model.event.Event;
import com.melrato.keybutler.ota.model.request.Request;
import com.melrato.keybutler.ota.storage.Infos;
import com.melrato.keybutler.ota.storage.PendingRequestKeeper;

import java.util.Calendar;

public class ApiTester extends Activity {
    /**
     * Bound to the background thread's looper in onCreate; every handler posts through it, so API
     * calls run one at a time in the order they were posted.
     */
    Handler mHandler;

    String mToken;
    String mFID;
    Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.api_tester);

        // The thread must be started before its looper is requested; HandlerThread.getLooper waits
        // until the looper exists.
        final HandlerThread thread = new HandlerThread("name");
        thread.start();

        mHandler = new Handler(thread.getLooper());

        // Read only once, so a token that changes later is not seen by this screen until it is
        // created again.
        mToken = Infos.singleton(this).getToken();
        mFID = Infos.singleton(this).getFid();

        mContext = getApplicationContext();

        TextView labelFID = (TextView)findViewById(R.id.fid);
        TextView labelToken = (TextView)findViewById(R.id.token);

        labelFID.setText("FID: " + mFID);
        labelToken.setText("token: " + mToken);

        test();
    }

    private void test() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    private void scrollLogToBottom() {
		final ScrollView s = ( ScrollView ) findViewById(R.id.logScroll);
		s.post(new Runnable() {
			public void run() {
			    // The large y value is past the content height, and ScrollView clamps it to the
			    // bottom; posting puts the scroll after the new text has been laid out.
			    s.smoothScrollTo(0, 1000000);
			}
		});
    }

    /**
     * Makes no API call; it only sends a log refresh through the background queue.
     */
    public void claimLock(View v) {
        mHandler.post(new Runnable() {
			@Override
			public void run() {
				runOnUiThread(refreshLog);
			}
		});
    }

    public void getAllClients(View v) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The return value is ignored; the outcome shows only through what refreshLog
				// reads from logcat.
				AdminApi.getAllClients(mToken);

				runOnUiThread(refreshLog);
			}
		});
    }

    public void getClientsByLock(View v) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				AdminApi.getClientsByLock(mToken, getDID());
				
				runOnUiThread(refreshLog);
			}
		});    
    }
    
    public void getAllUnreadEvents(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	EventApi.getAllUnreadEvents(mToken, getApplicationContext());
                runOnUiThread(refreshLog);
            }
        });
    }

    public void getEvent(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventApi.getEventById(mToken, getEventId(), getApplicationContext());
                runOnUiThread(refreshLog);
            }
        });
    }

    public void markEventAsRead(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	EventApi.setEventAsRead(mToken, getEventId());
                runOnUiThread(refreshLog);
        	}
        });
    }

    public void createClient(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	AdminApi.createClient(mToken, getDID(), getEmail());
                runOnUiThread(refreshLog);
            }
        });
    }

    public void firstCredential(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	byte[] credential = {0x01 ,0x02, 0x03};
            	// A fixed three-byte credential is sent; the final true marks it as the first
            	// credential, and updateCredential makes the same call with false.
            	AdminApi.sendCrendential(mToken, getDID(), "tempLockName", getEmail(),
            			credential, "Hi", "1.0", getSeqNum(), true);
                runOnUiThread(refreshLog);
            }
        });
    }

    public void updateCredential(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	byte[] credential = {0x01 ,0x02, 0x03};
            	AdminApi.sendCrendential(mToken, getDID(), "tempLockName", getEmail(),
            			credential, "Hi", "1.0", getSeqNum(), false);
            	
                runOnUiThread(refreshLog);
            }
        });
    }
    
    public void getCredential(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

            	ResultWithData<Event> r = EventApi.getEventById(mToken, getEventId(), getApplicationContext());

            	// The credential is fetched only when the event lookup succeeds, using that
            	// event's action_url; on failure nothing happens, not even a log refresh.
            	if (r.result == Result.SUCCESS) {
            		ClientApi.getCredential(mToken, r.data.action_url);
            		runOnUiThread(refreshLog);
            	}
            }
        });
    }
    
    public void deleteClient(View v) {
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	AdminApi.deleteClient(mToken, getClientId(),getSeqNum());
                runOnUiThread(refreshLog);
            }
        });
    }

    public void acceptInvitation(View v) {
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	// Integer.parseInt throws NumberFormatException for an empty or non-numeric client
            	// id, and the exception escapes the posted task.
            	int id = Integer.parseInt(getClientId());
            	
            	// The boolean reports acceptance; rejectInvitation makes the same call with false.
            	ClientApi.reportAddClientResult(mToken, id, getSeqNum(), true);
                runOnUiThread(refreshLog);
            }
        });
    }

    public void rejectInvitation(View v) {
    	mHandler.post(new Runnable() {
            @Override
            public void run() {
            	int id = Integer.parseInt(getClientId());
            	
            	ClientApi.reportAddClientResult(mToken, id, getSeqNum(), false);
                runOnUiThread(refreshLog);
            }
        });
    }

    public void setReceived(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void getPublicKey(View v) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				AccountApi.getPublicInfo(getEmail());
				
				runOnUiThread(refreshLog);
			}
		});
    }

    public void createLog(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    public void getAllLogs(View v) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				LogApi.getAllLogs(mToken);
				
				runOnUiThread(refreshLog);
			}
		});
    }

    public void getLogsAfterSomeDate(View v) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
		        Calendar c = Calendar.getInstance();
		        
		        // clear resets every field, milliseconds included, so the instant is exactly the
		        // local time set below, in the default zone.
		        c.clear();
		        c.set(Calendar.YEAR, 2014);
		        c.set(Calendar.MONTH, Calendar.APRIL);
		        c.set(Calendar.DAY_OF_MONTH, 25);
		        c.set(Calendar.HOUR_OF_DAY, 15);
		        c.set(Calendar.MINUTE, 10);
		        c.set(Calendar.SECOND, 0);
				LogApi.getLogsAfterSomeDate(mToken, c.getTime());
				
				// The second query starts 13 hours earlier, so its range covers that of the first.
				c.add(Calendar.HOUR, -13);
				LogApi.getLogsAfterSomeDate(mToken, c.getTime());
				
				runOnUiThread(refreshLog);
			}
		});
    }

    public void getLogById(View v) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Long.parseLong throws for an empty or non-numeric log id.
				LogApi.getLogById(mToken, Long.parseLong(getLogId()));
				
				runOnUiThread(refreshLog);
			}
		});
    }

    public void markAllEventsAsRead(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
    
    public void deleteAllPendingRequests(View v) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	PendingRequestKeeper keeper = PendingRequestKeeper.singleton(getApplicationContext());
        		// Every stored request is fetched first and then deleted by its id.
        		Request[] requests = keeper.getAll();
        		
        		for (Request r : requests) {
        			keeper.delete(r.id);
        		}

        		runOnUiThread(refreshLog);
            }
        });
    }
    

    /**
     * These getters read the EditText fields when called, which happens inside the posted
     * background tasks.
     */
    String getDID() {
        String did = ((EditText)findViewById(R.id.lock)).getText().toString();
    	return did;
    }
    
    int getEventId() {
        String s = ((EditText)findViewById(R.id.eventId)).getText().toString();
    	// Throws NumberFormatException on empty input; getSeqNum behaves the same way.
    	return Integer.parseInt(s);
    }

    String getAccountId() {
        String id = ((EditText)findViewById(R.id.accountId)).getText().toString();
    	return id;
    }
    
    String getLogId() {
        String id = ((EditText)findViewById(R.id.logId)).getText().toString();
    	return id;
    }
    
    String getEmail() {
        String email = ((EditText)findViewById(R.id.email)).getText().toString();
    	return email;
    }

    String getClientId() {
        String s = ((EditText)findViewById(R.id.clientId)).getText().toString();
    	return s;
    }
    
    int getSeqNum() {
        String s = ((EditText)findViewById(R.id.seqNum)).getText().toString();
        return Integer.parseInt(s);
    }
    
    private Runnable refreshLog = new Runnable() {

    	@Override
    	public void run() {
    		TextView t = (TextView) findViewById(R.id.log);
    		// Joins the logcat output for the Https tag with the output for PushService.
    		String log = LogcatHelper.getLog("Https");
    		log += LogcatHelper.getLog("PushService");
    		
    		if (log != null) {
    			// Each "(" starts a new paragraph and the "I/Https" prefix is removed; PushService
    			// lines keep their prefix.
    			log = log.replace("(", "\n\n(");
    			log = log.replace("I/Https", "");
    			t.setText(log);
    			scrollLogToBottom();
    		}
    	}
    };
}
