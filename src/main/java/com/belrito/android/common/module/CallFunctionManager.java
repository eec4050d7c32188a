/*
 * Works out which call-screen function values to offer in the voice, video and tablet call-control
 * views, and which of them fit on screen or go to an overflow menu. The single instance from
 * getInstance first fills candidate lists from the transfer and conference settings.
 * setAvailableFunctions then filters a key-to-value map of functions against those lists into one
 * map per view. Each update method copies one of those maps and drops values that don't suit the
 * active call, licences and background calls. It then splits what is left, by ascending key, into
 * a visible map and an overflow map capped by the matching MAX constant.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

public class CallFunctionManager implements ICallFunctionManager
{
	private final static String TAG = Log.getTagClient(CallFunctionManager.class);
	
	/**
	 * Most entries shown at once in each view; the update methods put the entries with the lowest
	 * keys in the visible map and the rest in its overflow map.
	 */
	public final static int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
	public final static int MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT = 3;
	public final static int MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT = 4;
	
	/**
	 * Created on the first getInstance call; the candidate lists keep the transfer and conference
	 * settings read at that moment, while the update methods read the settings again on every
	 * call.
	 */
	private static CallFunctionManager instance;
	
	/**
	 * Map last given to setAvailableFunctions, kept as the same object rather than a copy; its
	 * values are matched against the candidate lists and its keys order the voice entries.
	 */
	private TreeMap<Integer, Integer> availableFunctionsMap;
	/**
	 * Candidate function values per view; for video and tablet the position of a value in its list
	 * becomes its key, so list order fixes display order.
	 */
	private ArrayList<Integer> possibleVoiceFunctions; 
	private ArrayList<Integer> possibleVideoFunctions;
	private ArrayList<Integer> possibleTabletCallControlFunctions;
	/**
	 * Functions each view can offer, rebuilt by setAvailableFunctions: voice keeps the given map's
	 * keys, while video and tablet are keyed by candidate-list position.
	 */
	private TreeMap<Integer, Integer> voiceFunctions;
	private TreeMap<Integer, Integer> videoFunctions;
	
	private TreeMap<Integer, Integer> tabletCallControlFunctions;
	
	/**
	 * Output pair of updateVoiceFunctions; together the two maps hold the filtered voice
	 * functions, split at MAX_VISIBLE_VOICE_FUNCTIONS_COUNT.
	 */
	private TreeMap<Integer, Integer> visibleVoiceFunctions;
	private TreeMap<Integer, Integer> visibleVoiceOverflowFunctions;
	
	/**
	 * Output pair of updateVideoFunctions, split at MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT.
	 */
	private TreeMap<Integer, Integer> visibleVideoFunctions;
	private TreeMap<Integer, Integer> visibleVideoOverflowFunctions;
	
	/**
	 * Output pair of updateTabletCallControlFunctions, split at
	 * MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT.
	 */
	private TreeMap<Integer, Integer> visibleTabletCallControlFunctions;
	private TreeMap<Integer, Integer> visibleTabletOverflowMenuFunctions;
	
	private CallFunctionManager()
	{
		Log.started(TAG, "CallFunctionManager()#");
		
		availableFunctionsMap = new TreeMap<Integer, Integer>();
		possibleVoiceFunctions = new ArrayList<Integer>();
		
		possibleVideoFunctions = new ArrayList<Integer>();
		
		possibleTabletCallControlFunctions = new ArrayList<Integer>();
		
		voiceFunctions = new TreeMap<Integer, Integer>();
		videoFunctions = new TreeMap<Integer, Integer>();
		tabletCallControlFunctions = new TreeMap<Integer, Integer>();
		
		visibleVoiceFunctions = new TreeMap<Integer, Integer>();
		
		visibleVoiceOverflowFunctions = new TreeMap<Integer, Integer>();
		visibleVideoFunctions = new TreeMap<Integer, Integer>();
		visibleVideoOverflowFunctions = new TreeMap<Integer, Integer>();
		visibleTabletCallControlFunctions = new TreeMap<Integer, Integer>();
		
		visibleTabletOverflowMenuFunctions = new TreeMap<Integer, Integer>();
		
		// Both settings decide which values can become candidates at all; the per-call checks in
		// the update methods come on top of this.
		boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
		boolean isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled();
		
		possibleVoiceFunctions.add(0);
		possibleVoiceFunctions.add(1);
		possibleVoiceFunctions.add(2);
		possibleVoiceFunctions.add(4);
		possibleVoiceFunctions.add(3);
		possibleVoiceFunctions.add(6);
		possibleVoiceFunctions.add(5);
		
		if (isTransferEnabled)
		{
			possibleVoiceFunctions.add(9);
		}
		
		if (isConferenceEnabled)
		{
			possibleVoiceFunctions.add(10);
			possibleVoiceFunctions.add(11);
			possibleVoiceFunctions.add(8);
			possibleVoiceFunctions.add(7);
		}
		
		possibleVideoFunctions.add(1);
		possibleVideoFunctions.add(0);
		possibleVideoFunctions.add(2);
		possibleVideoFunctions.add(6);
		possibleVideoFunctions.add(4);
		possibleVideoFunctions.add(12);
		possibleVideoFunctions.add(5);
		
		if (isConferenceEnabled)
		{
			possibleVideoFunctions.add(7);
			possibleVideoFunctions.add(8);
		}
		
		if (isTransferEnabled)
		{
			possibleVideoFunctions.add(9);
		}
		
		if (isConferenceEnabled)
		{
			possibleVideoFunctions.add(10);
			possibleVideoFunctions.add(11);
		}
		
		Iterator<Map.Entry<Integer, Integer>> it = availableFunctionsMap.entrySet().iterator();
		while (it.hasNext())
		{
			Map.Entry<Integer, Integer> pairs = it.next();
			
			if (possibleVideoFunctions.contains(pairs.getValue()))
			{
				videoFunctions.put(pairs.getKey(), pairs.getValue());
			}
		}
		
		possibleTabletCallControlFunctions.add(1);
		possibleTabletCallControlFunctions.add(0);
		possibleTabletCallControlFunctions.add(2);
		possibleTabletCallControlFunctions.add(3);
		possibleTabletCallControlFunctions.add(12);
		possibleTabletCallControlFunctions.add(4);
		possibleTabletCallControlFunctions.add(6);
		possibleTabletCallControlFunctions.add(5);
		
		if (isTransferEnabled)
		{
			possibleTabletCallControlFunctions.add(9);
		}
		
		if (isConferenceEnabled)
		{
			possibleTabletCallControlFunctions.add(10);
			possibleTabletCallControlFunctions.add(11);
			possibleTabletCallControlFunctions.add(8);
			possibleTabletCallControlFunctions.add(7);
		}
		
		// Must come after the candidate lists are filled: null makes setAvailableFunctions fall
		// back to initDefaultFunctions, which filters the default map against these lists.
		setAvailableFunctions(null);
	}

	/**
	 * Function gets call function manager instance
	 * @return Instance of call function manager
	 */
	public static CallFunctionManager getInstance()
	{
		// The constructor reads ClientCommonApplication, so the application instance must exist by
		// the first call.
		if (instance == null)
		{
			instance = new CallFunctionManager();
		}
		
		return instance;
	}
	/**
	 * Function init default value of available functions
	 */
	private void initDefaultFunctions()
	{
		// Keys 0 to 12 give the order and values are function values; 12 is never a voice
		// candidate and 11 is excluded from voice, so the voice map gets at most 11 entries from
		// these defaults.
		TreeMap<Integer, Integer> functions = new TreeMap<Integer, Integer>();
		
		functions.put(0, 0);
		functions.put(1, 1);
		functions.put(2, 2);
		functions.put(3, 6);
		functions.put(4, 4);
		functions.put(5, 3);
		functions.put(6, 12);
		functions.put(7, 5);
		functions.put(8, 7);
		functions.put(9, 8);
		functions.put(10, 9);
		functions.put(11, 10);
		functions.put(12, 11);
		
		// This map is never empty, so setAvailableFunctions takes its filtering branch and does
		// not call back here.
		setAvailableFunctions(functions);
	}
	/**
	 * Function sets available functions; falls back to the defaults when none are given
	 * 
	 * @param functions - TreeMap object containing key value pairs 
	 */
	public void setAvailableFunctions(TreeMap<Integer, Integer> functions)
	{
		// Null or empty input means defaults, so the three derived maps are never rebuilt from an
		// empty map.
		if (functions != null && !functions.isEmpty())
		{
			availableFunctionsMap = functions;
			
			// The functions set before are dropped, so only the given ones are offered.
			voiceFunctions.clear();
			videoFunctions.clear();
			tabletCallControlFunctions.clear();
			
			// Voice keeps the given keys, so its order follows the given map, and value 11 is left
			// out even when it is a candidate; the defaults with both settings on give keys 0 to 5
			// and 7 to 11.
			Iterator<Map.Entry<Integer, Integer>> it = availableFunctionsMap.entrySet().iterator();
			int index;
			
			while (it.hasNext())
			{
				Map.Entry<Integer, Integer> pairs = it.next();
				
				if (possibleVoiceFunctions.contains(pairs.getValue()) && pairs.getValue() != 11)
				{
					voiceFunctions.put(pairs.getKey(), pairs.getValue());
				}
			}
			
			// Video and tablet instead walk their candidate list and key each match by its
			// position, so a value found under several keys is entered once. Example: with both
			// settings on, possibleVideoFunctions starts 1, 0, 2, so the defaults give 0:1, 1:0,
			// 2:2 and so on.
			for (index = 0; index < possibleVideoFunctions.size(); index++)
			{
				if (availableFunctionsMap.containsValue(possibleVideoFunctions.get(index)))
				{
					videoFunctions.put(index, possibleVideoFunctions.get(index));
				}
			}
			
			for (index = 0; index < possibleTabletCallControlFunctions.size(); index++)
			{
				if (availableFunctionsMap.containsValue(possibleTabletCallControlFunctions.get(index)))
				{
					tabletCallControlFunctions.put(index, possibleTabletCallControlFunctions.get(index));
				}
			}
		}
		else
		{
			initDefaultFunctions();
		}
	}
	/**
	 * Function gets voice tab functions
	 * 
	 * @return Voice tab functions 
	 */
	@Override
	public TreeMap<Integer, Integer> getVoiceFunctions()
	{
		// Returns the live map rather than a copy, and the update methods copy from it, so a
		// caller's changes to it reach later updates.
		return voiceFunctions;
	}
	/**
	 * Function gets visible voice tab functions
	 * 
	 * @return Visible voice tab functions
	 */
	@Override
	public TreeMap<Integer, Integer> getVisibleVoiceFunctions()
	{
		// updateVoiceFunctions may replace this field with a new map object, so fetch it again
		// after each update to see the new contents.
		return visibleVoiceFunctions;
	}
	/**
	 * Function gets visible voice tab overflow functions
	 * 
	 * @return Visible voice tab overflow functions
	 */
	public TreeMap<Integer, Integer> getVisibleVoiceOverflowFunctions()
	{
		return visibleVoiceOverflowFunctions;
	}
	/**
	 * Function gets video tab functions
	 * 
	 * @return Video tab functions
	 */
	public TreeMap<Integer, Integer> getVideoFunctions()
	{
		return videoFunctions;
	}
	/**
	 * Function gets visible video tab functions
	 * 
	 * @return Visible video tab functions
	 */
	public TreeMap<Integer, Integer> getVisibleVideoFunctions()
	{
		return visibleVideoFunctions;
	}
	/**
	 * Function gets visible video tab overflow functions
	 * 
	 * @return Visible video overflow functions
	 */
	public TreeMap<Integer, Integer> getVisibleVideoOverflowFunctions()
	{
		return visibleVideoOverflowFunctions;
	}
	/**
	 * Function gets tablet call control panel functions
	 * 
	 * @return Tablet call control panel available functions
	 */
	public TreeMap<Integer, Integer> getTabletCallControlFunctions()
	{
		return tabletCallControlFunctions;
	}
	/**
	 * Function gets visible tablet call control panel functions
	 * 
	 * @return Visible tablet call control panel functions
	 */
	public TreeMap<Integer, Integer> getVisibleCallControlFunctions()
	{
		return visibleTabletCallControlFunctions;
	}
	/**
	 * Function gets visible tablet call control panel overflow menu functions
	 * 
	 * @return Visible tablet call control panel overflow menu functions
	 */
	public TreeMap<Integer, Integer> getVisibleCallControlOverflowFunctions()
	{
		return visibleTabletOverflowMenuFunctions;
	}
	/**
	 * Function updates voice functions
	 * 
	 * @param activeCall - Current active call in UI
	 * @param isBackgroundCall - whether there are background calls
	 */
	public void updateVoiceFunctions(Call activeCall, boolean isBackgroundCall)
	{
		// With no active call nothing is recomputed and the visible maps keep their previous
		// contents.
		if (activeCall != null)
		{
			// result starts with every voice entry and map is a separate copy to iterate, so
			// removing from result does not disturb the loop; an add only puts back a pair already
			// present, so only removals change the outcome.
			TreeMap<Integer, Integer> result = new TreeMap<Integer, Integer>(getVoiceFunctions());
	        TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>(getVoiceFunctions());
			// For a conference, 3 needs a video licence, 5 stays only without a background call
			// and 6 only with one, 7, 9 and 10 are dropped, and 8 and 11 stay.
			if (activeCall.isConference())
			{
				Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry<Integer, Integer> pairs = it.next();
					
					boolean remove = false;
					boolean add = false;
					
					// Decide per function value whether it is shown for a conference call
					switch(pairs.getValue())
					{
						case 3:
							if (LicenseManager.getInstance().isVideoLicensed())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 5:
							if (isBackgroundCall) 
							{
								remove = true;
							}
							else
							{
								add = true;
							}
							break;
							
						case 6:
							if (isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 7:
							remove = true;
							break;
							
						case 8:
							add = true;
							break;
							
						case 9:
							remove = true;
							break;
							
						case 10:
							remove = true;
							break;
							
						case 11:
							add = true;
							break;
							
						default:
							break;	
					} 
					
					if (add)
					{
						result.put(pairs.getKey(), pairs.getValue());
					}
					
					if (remove)
					{
						result.remove(pairs.getKey());
					}
				}
			}
			else
			{
				// For a single call, 7 stays only when conference is enabled and a background call
				// or conference exists, 9 only when transfer is enabled and no call is in
				// transfer-talk-first, and 10 only when conference is enabled and there is no
				// background call.
				boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
				Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry<Integer, Integer> pairs = it.next();
					
					boolean remove = false;
					boolean add = false;
					
					// Decide per function value whether it is shown for a single call
					switch(pairs.getValue())
					{
						case 3:
							if (LicenseManager.getInstance().isVideoLicensed())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 5:
							if (!activeCall.isTransferTalkFirst() && !isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 6:
							if (isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 7:
							if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled())
							{
								if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference())
								{
									add = true;
								}
								else
								{
									if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls())
									{
										add = true;
									}
									else
									{
										remove = true;
									}
								}
							}
							else
							{
								remove = true;
							}
							break;
							
						case 8:
							remove = true;
							break;
							
						case 9:
							if (isTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 10:
							if (activeCall.isTransferTalkFirst())
							{
								remove = true;
							}
							else
							{
								if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled() && !isBackgroundCall)
								{
									add = true;
								}
								else
								{
									remove = true;
								}
							}
							break;
							
						case 11:
							remove = true;
							break;
							
						default:
							break;	
					} 
					
					if (add)
					{
						result.put(pairs.getKey(), pairs.getValue());
					}
					
					if (remove)
					{
						result.remove(pairs.getKey());
					}
				}
			}
			
			// Example: single call, not transfer-talk-first, no background calls, video licensed,
			// transfer and conference on. The defaults leave keys 0, 1, 2, 4, 5, 7, 10 and 11,
			// eight entries, so keys 0, 1, 2, 4, 5 and 7 are visible and keys 10 and 11 overflow.
			visibleVoiceFunctions.clear();
			visibleVoiceOverflowFunctions.clear();
			
			if (result.size() <= MAX_VISIBLE_VOICE_FUNCTIONS_COUNT)
			{
				// The result map itself becomes the visible map, replacing the object cleared
				// above, so a map obtained earlier from getVisibleVoiceFunctions stays empty.
				visibleVoiceFunctions = result;
			}
			else
			{
				// Functions beyond the visible limit go to the overflow menu
				Iterator<Integer> it = result.keySet().iterator();
				
				// TreeMap keys come in ascending order, so the six lowest keys fill the visible
				// map first.
				while (it.hasNext())
				{
					int key = it.next();
					
					if (visibleVoiceFunctions.size() < MAX_VISIBLE_VOICE_FUNCTIONS_COUNT)
					{
						visibleVoiceFunctions.put(key, result.get(key));
					}
					else
					{
						visibleVoiceOverflowFunctions.put(key, result.get(key));
					}
				}
			}
	    }
	}
	/**
	 * Function updates video functions
	 * 
	 * @param activeCall - Current active call in UI
	 * @param isBackgroundCall - whether there are background calls
	 */
	public void updateVideoFunctions(Call activeCall, boolean isBackgroundCall)
	{
		// With no active call both visible video maps keep their previous contents.
		if (activeCall != null)
		{
			// A call that is not video skips every filter below, so all video entries reach the
			// split unchanged.
			TreeMap<Integer, Integer> result = new TreeMap<Integer, Integer>(getVideoFunctions());
			TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>(getVideoFunctions());
			
			//When video call 
			if (activeCall.isVideo())
			{
				// Conference rules match the voice conference rules for 5 to 11, except that 3 is
				// always dropped.
				if (activeCall.isConference())
				{
					for (Map.Entry<Integer, Integer> pairs : map.entrySet())
					{
						boolean remove = false;
						boolean add = false;
						
						switch(pairs.getValue())
						{
							case 3:
								remove = true;
								break;
								
							case 5:
								if (isBackgroundCall)
								{
									remove = true;
								}
								else
								{
									add = true;
								}
								break;
								
							case 6:
								if (isBackgroundCall)
								{
									add = true;
								}
								else
								{
									remove = true;
								}
								break;
								
							case 7:
								remove = true;
								break;
								
							case 8:
								add = true;
								break;
								
							case 9:
								remove = true;
								break;
								
							case 10:
								remove = true;
								break;
								
							case 11:
								add = true;
								break;
								
							default:
								break;	
						} 
						
						if (add)
						{
							result.put(pairs.getKey(), pairs.getValue());
						}
						
						if (remove)
						{
							result.remove(pairs.getKey());
						}
					}
				}
				else
				{
					// Unlike voice, 5 here depends only on transfer-talk-first. 10 also needs
					// either no UVS audio licence or a UVS video licence, and 12 needs a video
					// licence.
					boolean isTransferEnabled =  ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
					
					for (Map.Entry<Integer, Integer> pairs : map.entrySet())
					{
						boolean remove = false;
						boolean add = false;
						
						switch(pairs.getValue())
						{
							case 5:
								if (activeCall.isTransferTalkFirst())
								{
									remove = true;
								}
								else
								{
									add = true;
								}
								break;
								
							case 6:
								if (isBackgroundCall)
								{
									add = true;
								}
								else
								{
									remove = true;
								}
								break;
								
							case 7:
								if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled())
								{
									if (activeCall.isConference())
									{
										remove = true;
									}
									else
									{
										if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference())
										{
											add = true;
										}
										else
										{
											if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls())
											{
												add = true;
											}
											else
											{
												remove = true;
											}
										}
									}
								}
								else
								{
									remove = true;
								}
								break;
								
							case 8:
								remove = true;
								break;
								
							case 9:
								if (isTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls())
								{
									add = true;
								}
								else
								{
									remove = true;
								}
								break;
								
							case 10:
								if (activeCall.isTransferTalkFirst())
								{
									remove = true;
								}
								else
								{
									if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled()
											&& !isBackgroundCall
											&& (!LicenseManager.getInstance().isUvsAudioLicensed() || LicenseManager.getInstance().isUvsVideoLicensed()))
									{
										add = true;
									}
									else
									{
										remove = true;
									}
								}
								break;
								
							case 11:
								remove = true;
								break;
								
							case 12:
								if(LicenseManager.getInstance().isVideoLicensed())
								{
									add = true;
								}
								else
								{
									remove = true;
								}
								break;
									
							default:
								break;	
						} 
						
						if (add)
						{
							result.put(pairs.getKey(), pairs.getValue());
						}
						
						if (remove)
						{
							result.remove(pairs.getKey());
						}
					}
					
				}
			}
			
			visibleVideoFunctions.clear();
			visibleVideoOverflowFunctions.clear();
			
			// Functions beyond the visible limit go to the overflow menu
			for (int key : result.keySet())
			{
				// Entries are always copied into the cleared maps, so the visible map object never
				// changes. Example: a non-video call with the defaults and both settings on gives
				// twelve entries; keys 0, 1 and 2 are visible and nine overflow.
				if (visibleVideoFunctions.size() < MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT)
				{
					visibleVideoFunctions.put(key, result.get(key));
				}
				else
				{
					visibleVideoOverflowFunctions.put(key, result.get(key));
				}
			}
		}
	}
	/**
	 * Function updates tablet call control functions
	 * 
	 * @param activeCall - Current active call in UI
	 * @param isBackgroundCall - whether there are background calls
	 */
	public void updateTabletCallControlFunctions(Call activeCall, boolean isBackgroundCall)
	{
		// Same copy-then-filter scheme as updateVoiceFunctions, applied to the tablet map with a
		// limit of four visible entries.
		if (activeCall != null)
		{
			TreeMap<Integer, Integer> result = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());
	        TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>(getTabletCallControlFunctions());
			if (activeCall.isConference())
			{
				Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry<Integer, Integer> pairs = it.next();
					
					boolean remove = false;
					boolean add = false;
					
					switch(pairs.getValue())
					{
						// 3 and 12 split on whether the call is video: with a video licence, 3
						// stays for non-video calls and 12 for video calls, so at most one of them
						// remains.
						case 3:
							if(LicenseManager.getInstance().isVideoLicensed() && !activeCall.isVideo())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 5:
							if (isBackgroundCall) 
							{
								remove = true;
							}
							else
							{
								add = true;
							}
							break;
							
						case 6:
							if (isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 7:
							remove = true;
							break;
							
						case 8:
							add = true;
							break;
							
						case 9:
							remove = true;
							break;
							
						case 10:
							remove = true;
							break;
							
						case 11:
							add = true;
							break;
							
						case 12:
							if(LicenseManager.getInstance().isVideoLicensed() && activeCall.isVideo())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
						
						default:
							break;	
					} 
					
					if (add)
					{
						result.put(pairs.getKey(), pairs.getValue());
					}
					
					if (remove)
					{
						result.remove(pairs.getKey());
					}
				}
			}
			else
			{
				// Single-call rules follow the voice ones, plus the video split of 3 and 12 and
				// the UVS licence condition on 10 used in updateVideoFunctions.
				boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration().isTransferEnabled();
				Iterator<Map.Entry<Integer, Integer>> it = map.entrySet().iterator();
				
				while (it.hasNext())
				{
					Map.Entry<Integer, Integer> pairs = it.next();
					
					boolean remove = false;
					boolean add = false;
					
					switch(pairs.getValue())
					{
						case 3:
							if(LicenseManager.getInstance().isVideoLicensed() && !activeCall.isVideo())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 5:
							if (!activeCall.isTransferTalkFirst() && !isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 6:
							if (isBackgroundCall)
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 7:
							if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled())
							{
								if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundConference())
								{
									add = true;
								}
								else
								{
									if (ClientCommonApplication.getInstance().getSipCallManager().hasBackgroundCalls())
									{
										add = true;
									}
									else
									{
										remove = true;
									}
								}
							}
							else
							{
								remove = true;
							}
							break;
							
						case 8:
							remove = true;
							break;
							
						case 9:
							if (isTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						case 10:
							if (activeCall.isTransferTalkFirst())
							{
								remove = true;
							}
							else
							{
								if (ClientCommonApplication.getInstance().getUCConfiguration().isConferenceEnabled()
										&& !isBackgroundCall
										&& (!LicenseManager.getInstance().isUvsAudioLicensed() || LicenseManager.getInstance().isUvsVideoLicensed()))
								{
									add = true;
								}
								else
								{
									remove = true;
								}
							}
							break;
							
						case 11:
							remove = true;
							break;
							
						case 12:
							if(LicenseManager.getInstance().isVideoLicensed() && activeCall.isVideo())
							{
								add = true;
							}
							else
							{
								remove = true;
							}
							break;
							
						default:
							break;	
					} 
					
					if (add)
					{
						result.put(pairs.getKey(), pairs.getValue());
					}
					
					if (remove)
					{
						result.remove(pairs.getKey());
					}
				}
			}
			
			visibleTabletCallControlFunctions.clear();
			visibleTabletOverflowMenuFunctions.clear();
			
			// Functions beyond the visible limit go to the overflow menu
			Iterator<Integer> it = result.keySet().iterator();
			
			while (it.hasNext())
			{
				int key = it.next();
				
				// Keys are taken in ascending order, so the four lowest surviving keys are visible
				// and any further ones go to the overflow menu.
				if (visibleTabletCallControlFunctions.size() < MAX_VISIBLE_CALL_CONTROL_FUNCTIONS_COUNT)
				{
					visibleTabletCallControlFunctions.put(key, result.get(key));
				}
				else
				{
					visibleTabletOverflowMenuFunctions.put(key, result.get(key));
				}
			}
	    }
	}
}
