/*
 * Holds one call's state as a numeric code, the remote contacts taking part and the name and
 * number shown for the call. Constructors accept only the initial codes 1, 2 or 4 and record code
 * 1 as outgoing; the start, hold, resume, terminate and similar methods then overwrite the code,
 * and the is-methods test it. Display text is recomputed only by updateDisplayInformation, which
 * startConference and conference additions call, so after setting the PAI name or number a caller
 * must invoke it again to refresh the display fields.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.xo.worktime.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.belrito.common.application.ClientCommonApplication;

public class Call 
{
	private int id;
	/**
	 * Index 0 is the primary remote party used for non-conference display, and conference members
	 * are appended after it.
	 */
	private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();
	private Date startTime;
	
	private volatile boolean isConference;
	private volatile boolean isVideo;
	/**
	 * The -1 never outlives construction, because the constructor validates the given code and
	 * overwrites it.
	 */
	private volatile int state = -1;
	
	private Date initTime;
	
	private String originalDialedNumber;
	/**
	 * Left null by the constructors that take no DTMF list, so callers should check
	 * hasWaitingDTMFs before reading it.
	 */
	private  ArrayList<String> waitingDTMFs;
	private boolean isTestCall;
	
	private boolean isMuted;
	
	private boolean isOutgoing;
	
	/**
	 * After construction this is only ever cleared: updateDisplayInformation resets it when the
	 * shown number is not a FAC number.
	 */
	private boolean isFAC = false;
	
	// Used to indicate address of record display name
	private String displayName = "";
	private String displayNumber = "";
	private String paiName = "";
	private String paiNumber = "";
	
	// Used to identify the first call that was talk first when the transfer is talk first flow
  	private int transferTalkFirstCallId;
	/**
	 * Sentinel for transferTalkFirstCallId meaning the call is not part of a talk-first transfer;
	 * transformToNormalCall restores it.
	 */
	public final static int NO_TRANSFER_ID = -1;
	
	//Security level of the call
	private String securityLevel = "";
	
	public Call(int id, final ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstId, final String securityLevel)
	{
		this(id, remoteContact, state, isVideo, transferTalkFirstId, false, securityLevel);
	}
	
	public Call(int id, final ContactInfo remoteContact, int state, boolean isVideo, final String securityLevel)
	{
		this(id, remoteContact, state, isVideo, NO_TRANSFER_ID, false, securityLevel);
	}
	
	public Call(int id, final ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstId, boolean isFAC, String securityLevel)
	{
		// Validation runs before any field is set, so an invalid code such as 8 throws
		// IllegalStateException without building a half-initialised call.
		validateInitialCallState(state);
		
		this.id = id;
		// isConference is still false here, so adding the first contact does not rebuild the
		// display text.
		addRemoteContactInfo(remoteContact);
		
		this.state = state;
		this.isOutgoing = state == 1;
		this.isVideo = isVideo;
		this.transferTalkFirstCallId = transferTalkFirstId;
		initTime = new Date();
		this.isFAC = isFAC;
		this.securityLevel = securityLevel;
	}
	
	public Call(int id, final ContactInfo remoteContact, int state, boolean isVideo, int transferTalkFirstId, boolean isFAC, String securityLevel, ArrayList<String> waitingDTMFs, boolean isTestCall, String originalDialedNumber)
	{
		this(id, remoteContact, state, isVideo, transferTalkFirstId, isFAC, securityLevel);
		this.waitingDTMFs = waitingDTMFs;
		this.isTestCall = isTestCall;
		this.originalDialedNumber = originalDialedNumber;
	}
	
	public ArrayList<String> getWaitingDTMFs()
	{
		return waitingDTMFs;
	}
	
	public boolean hasWaitingDTMFs()
	{
		return (waitingDTMFs != null && !waitingDTMFs.isEmpty());
	}
	
	public int getState()
	{
		return state;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	} 
	
	public int getId()
	{
		return id;
	}
	
	public Vector<ContactInfo> getRemoteContactInfosList()
	{
		return remoteContactInfosList;
	}
	
	public ContactInfo getLastConferenceContact()
	{
		// Returns the most recently added participant, so the list must not be empty while
		// isConference is true.
		return (isConference ? remoteContactInfosList.get(remoteContactInfosList.size()-1) : null);
	}
	
	public void addRemoteContactInfo(final ContactInfo remoteContact)
	{
		remoteContactInfosList.add(remoteContact); 
		if (isConference)
		{
			updateDisplayInformation();
			
		}
	}
	
	public void removeRemoteContactInfo(final String number)
	{
		for (ContactInfo contact : remoteContactInfosList)
		{
			if (number.equals(contact.getDefaultNumber()))
			{
				// The break right after removing stops the for-each before it advances the
				// iterator, which avoids a ConcurrentModificationException; only the first contact
				// whose default number matches is removed.
				remoteContactInfosList.remove(contact);
				break;
			}
		}
	}
	
	public void removeLastConferenceContact()
	{
		if (isConference && remoteContactInfosList.size() > 0)
		{
			remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
		}
	}
	
	public boolean isConference()
	{
		return isConference;
	}
	
	public Date getInitTime()
	{
		return initTime;
	}
	
	public void startEarlyMedia()
	{
		state = 512;
	}
	
	public void startCall()
	{
		startTime = new Date();
		state = 8;
	}
	
	public void holdCall()
	{
		state = 16;
	}
	
	public void remoteHoldCall()
	{
		state = 32;
	}
	
	public void terminateCall()
	{
		state = 128;
	}
		
	public void completeElsewhere()
	{
		state = 256;
	}
	
	public void startConference()
	{
		isConference = true;
		// Sets code 8, the same code startCall and resumeCall set, but leaves startTime untouched.
		state = 8;
		updateDisplayInformation();
	}
	
	public boolean isOnHold()
	{
		return (state == 16 || state == 32);
	}
	
	public boolean isRemoteHold()
	{
		return (state == 32);
	}
	
	public boolean isEarlyMedia()
	{
		return (state == 512);
	}
	
	public void resumeCall()
	{
		state = 8;
	}
	
	public void muteCall()
	{
		isMuted = true;
	}
	
	public void unmuteCall()
	{
		isMuted = false;
	}
	
	public boolean isMuted()
	{
		return isMuted;
	}
	
	public Date getStartTime()
	{
		return startTime;
	}
	
	public boolean isOutgoing()
	{
		return isOutgoing;
	}
	
	public boolean isFAC()
	{
		return isFAC;
	}
	
	public boolean isTransferTalkFirst()
	{
		return transferTalkFirstCallId != NO_TRANSFER_ID;
	}

	public boolean isAccepted()
	{
		// Any code other than the three initial codes and the early-media code 512 counts as
		// accepted, so held, terminated and completed-elsewhere calls also return true.
		return (state != 2 && state != 4 &&
					state != 1 && state != 512);
	}
	
	public boolean isTerminated()
	{
		return (state == 128);
	}
	
	public boolean isCompletedElsewhere()
	{
		return (state == 256);
	}
	
	private void validateInitialCallState(int state)
	{
		if (!(state == 1 || 
				state == 2 ||
				state == 4))
		{
			throw new IllegalStateException();
		}
	}
	
	public int getTransferTalkFirstId()
	{
		return transferTalkFirstCallId;
	}
	
	public void transformToNormalCall()
	{
		transferTalkFirstCallId = NO_TRANSFER_ID;
	}

	public String getSecurityLevel() 
	{
		return securityLevel;
	}

	public void setSecurityLevel(String securityLevel) 
	{
		this.securityLevel = securityLevel;
	}

	public String getOriginalDialedNumber()
	{
		return originalDialedNumber;
	}

	public boolean isTestCall()
	{
		return isTestCall;
	}

	public void setPaiName(String paiName)
	{
		// Null is stored as empty so the later fallbacks can compare and display it; setPaiNumber
		// does not do this, but TextUtils.isEmpty treats null as empty where paiNumber is read.
		if(paiName == null)
		{
			this.paiName = "";
		}
		else
		{
			this.paiName = paiName;
		}
	}
	
	public void setPaiNumber(String paiNumber)
	{
		this.paiNumber = paiNumber;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public String getDisplayNumber()
	{
		return displayNumber;
	}
	
	public void updateDisplayInformation()
	{
		String number;
		String name;
		
		if (isConference)
		{
			// Builds a comma-separated list in which each member appears by display name or, when
			// that is empty, by default number; members named Ann and an unnamed 200 give "Ann,
			// 200".
			StringBuilder callName = new StringBuilder("");
			boolean isFirstContact = true;
			for (ContactInfo info : remoteContactInfosList)
			{
				if (isFirstContact)
				{
					isFirstContact = false;
				}
				else
				{
					callName.append(", ");
				}
				
				String displayName = info.getDisplayName();				
				if (!TextUtils.isEmpty(displayName))
				{
					callName.append(displayName);
				}	
				else
				{
					callName.append(info.getDefaultNumber());
				}											
			}
			
			name = callName.toString(); 
			// In conference mode the number field holds the localized conference label rather than
			// a dialable number.
			number = ClientCommonApplication.getInstance().getString(R.string.conference);
		}
		else
		{
			// The PAI number takes precedence, and the first contact's default number is used only
			// when it is empty or null.
			number = paiNumber;
		
			if (TextUtils.isEmpty(number))
			{
				number = remoteContactInfosList.get(0).getDefaultNumber();
			}
			
			name = remoteContactInfosList.get(0).getDisplayName();
			
			// A contact name that is empty, or that equals the number after stripping, is replaced
			// by the PAI name, which may itself be empty.
			if (TextUtils.isEmpty(name) || SipSimpleUtils.partialStripSipUri(name).equals(SipSimpleUtils.partialStripSipUri(number)))
			{
				name = paiName;
			}
		}
		
		
		if (!CallHelper.isFACNumber(SipSimpleUtils.partialStripSipUri(number)))
		{
			isFAC = false;
		}
		
		// if the name field is empty or the name and number are the same,  use the number as the primary data
		if (TextUtils.isEmpty(name) || SipSimpleUtils.partialStripSipUri(name).equals(SipSimpleUtils.partialStripSipUri(number)))
		{
			// For example, an empty name with number N gives displayName = partialStripSipUri(N)
			// and an empty displayNumber, so the number is not shown twice.
			displayName = SipSimpleUtils.partialStripSipUri(number);
			displayNumber = "";
		}
		else
		{
			displayName = name;
			displayNumber = SipSimpleUtils.partialStripSipUri(number);
		}		
	}
	
	/**
	 * Set once by transferCompleted and never reset within this class.
	 */
	private boolean isTransferCompleted = false;
	public void transferCompleted()
	{
		isTransferCompleted = true;
	}
	
	public boolean isTransferCompleted()
	{
		return isTransferCompleted;
	}

}
