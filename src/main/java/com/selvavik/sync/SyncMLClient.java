package com.selvavik.sync;

import com.selvavik.andsf.policy.TreeStore;
import com.selvavik.offload.agent.device.Device;
import com.selvavik.syncml.auth.Auth;
import com.selvavik.syncml.model.Command;
import com.selvavik.syncml.model.Command.CommandType;
import com.selvavik.syncml.model.Item;
import com.selvavik.syncml.model.Status;
import com.selvavik.syncml.CommandXml;
import com.selvavik.syncml.ResultXml;
import com.selvavik.syncml.StatusXml;
import com.selvavik.syncml.XmlWritable;
import com.selvavik.util.AgentLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * SyncMLClient handle the SyncMl session with the server.
 * 
 */
public class SyncMLClient {
	private SyncMLProcessor  commandResolver;                     // execute the incoming command and return a status
	private List<XmlWritable> pendingCommands;										    // queued commands waiting to be sent

	private int              messageCounter;                      // used as command id
	private Date             lastSyncTime;                        // time of the last successful sync
	private Date			 lastResponseTime;
	private TreeStore managementTree;
	private String           serverUrl;                           // the sync server url
	private Auth             authType;                            // the type of authentication header
	private ArrayList<String> cookies;
	private Device           deviceInfo;
	private String            userId;                          // the Source LocURI of each message
	private boolean           useWbxml;



	/**
	 * Construct a SyncMLClient
	 */
	public SyncMLClient() {
		this.commandResolver = null;
		this.pendingCommands = new ArrayList<XmlWritable>();
		this.messageCounter = 0;
		this.lastSyncTime = null;
		this.lastResponseTime = null;
	}

	/**
	 * Construct a SyncMLClient and set credential and function handlers
	 * @param managementTree
	 * @param serverUrl
	 * @param authType
	 * @param cookies
	 * @param deviceInfo
	 * @param userId
	 * @param useWbxml
	 */
	public SyncMLClient(TreeStore managementTree, String serverUrl, Auth authType, ArrayList<String> cookies, Device deviceInfo, String userId, boolean useWbxml) {
		this.managementTree = managementTree;
		this.serverUrl = serverUrl;
		this.authType = authType;
		this.cookies = cookies;
		this.deviceInfo = deviceInfo;
		this.userId = userId;
		this.useWbxml = useWbxml;

		this.commandResolver = new SyncMLProcessor(managementTree);
		this.pendingCommands = new ArrayList<XmlWritable>();
		this.lastSyncTime = null;
		this.lastResponseTime = null;
	}
	
	/**
	 * @return the time of the last successful sync
	 */
	public Date getLastSyncTime() {
		return this.lastSyncTime;
	}

        /**
	 * @return the time of the last server response
	 */
	public Date getLastResponseTime() {
		return this.lastResponseTime;
	}
	
	/**
	 * Queue a Command
	 * @param cmd
	 */
	public void queueMessage(Command cmd) {
		CommandXml commandXml = new CommandXml(cmd);
		// Command ids count up from the current messageCounter, so queued commands and the
		// statuses built later in sync share one increasing sequence.
		messageCounter++;
		commandXml.setCmdId(messageCounter);
		pendingCommands.add(commandXml);
	}


	/**
	 * Start synchronizing between the pending queued commands and the server.
	 * @throws SyncException 
	 */
	public synchronized boolean sync() throws SyncException {
		boolean result = true;
		// The no-argument constructor leaves commandResolver null, so a client built that way
		// always returns false here without contacting the server.
		if (this.commandResolver == null) {
			result = false;
		} else if (this.pendingCommands == null) {
			result = false;
		} else {
			SyncMLCodec codec = new SyncMLCodec(this.serverUrl, this.authType, this.cookies, this.userId, this.useWbxml);
			// What a failed session left queued is not sent again.
			pendingCommands.clear();

			// If the SyncMLClient is starting then get the server to
			// send all ANDSF MO details.
			if (this.managementTree.hasNode("./ANDSF/Name") == false) {
				this.managementTree.resetTree(true); // reset tree for the first time 
				List<Item> lItem = new ArrayList<Item>();
				lItem.add(new Item("IMEI:" + this.deviceInfo.getDeviceId(),
						Item.ContentType.URNOMAATEXT3GPPANDSF10PROVISION,
						Item.Format.UNKNOWN, ""));
				queueMessage(new Command(CommandType.ALERT, 0, "1226", lItem));
			}

			// populate the pending status with some server interesting information
			List<Item> lItem = new ArrayList<Item>();
			lItem.add(new Item("./DevInfo/DevId", Item.Format.CHR, "IMEI:" + this.deviceInfo.getDeviceId()));
			lItem.add(new Item("./DevInfo/Man", Item.Format.CHR, this.deviceInfo.getManufacturer()));
			String model = this.deviceInfo.getModel();
			if (model == null || model.isEmpty()) {
				AgentLog.warn("Cannot determine deviceModel=[" + model + "]");
				model = "Unknown";
			}
			lItem.add(new Item("./DevInfo/Mod", Item.Format.CHR, model));
			lItem.add(new Item("./DevInfo/DmV", Item.Format.CHR, "10.0.0.1"));
			lItem.add(new Item("./DevInfo/Lang", Item.Format.CHR, "US-en"));
			queueMessage(new Command(CommandType.REPLACE, 3, null, lItem));

			// ask one alert cmd (1201)
			queueMessage(new Command(CommandType.ALERT,	1, "1201", (List<Item>) null));

			// ready to begin the sync session
			List<XmlWritable> statusToSend = new ArrayList<XmlWritable>();
			boolean again = true;
			int authenticationTry = 0;
			do {
				// Get status from pending to local status.
				for (XmlWritable o : pendingCommands) {
					statusToSend.add(o);
				}

				AgentLog.debug("++++++++++++++ will send +++++++++++++++++");
				for (XmlWritable o : statusToSend) {
					AgentLog.debug("SyncMLClient::sync() 00a " + o);
				}
				AgentLog.debug("+++++++++++++++++++++++++++++++");

				// send/receive messages
				try {
					codec.execute(statusToSend);
				} catch (SyncMLCodec.ConnectionException connEx) {
					AgentLog.error("SyncMLClient::sync error failed to request server");
					return false;
				} catch (SyncMLCodec.TooLargeException e) {
					AgentLog.warn("SyncMLClient::sync http server answer 'request too large' removing stats and failed the sync");
					List<Item> lItemStats = new ArrayList<Item>();
					lItemStats.add(new Item("./ANDSF/Ext/Selvavik/RuleEventStatistics", Item.Format.NODE, null));
					this.managementTree.execute(new Command(CommandType.DELETE, 0, null, lItemStats));
					return false;
				}
				this.lastResponseTime = new Date();
				List<StatusXml> statusReceived = codec.getStatuses();
				List<CommandXml> commandReceived = codec.getCommands();

				// check authentication
				if (statusReceived.size() == 1 && statusReceived.get(0).getCmd() == CommandType.SYNCHDR && statusReceived.get(0).getData().equals(Status.CODE_UNAUTHORIZED)) {
					AgentLog.error("SyncMLClient::sync authentification failed (try " + authenticationTry + ")");
					statusToSend.clear();
					authenticationTry++;
					if (authenticationTry > 3) {
						throw new SyncException();
					}
				} else if (statusReceived.size() == 1 && statusReceived.get(0).getCmd() == CommandType.SYNCHDR && statusReceived.get(0).getData().equals(Status.CODE_REQUESTED_RANGE_INVALID)) {
					AgentLog.info("SyncMLClient::sync server answer 'request too big' removing stats and failed the sync");
					List<Item> lItemStats = new ArrayList<Item>();
					lItemStats.add(new Item("./ANDSF/Ext/Selvavik/RuleEventStatistics", Item.Format.NODE, null));
					this.managementTree.execute(new Command(CommandType.DELETE, 0, null, lItemStats));
					result = false;
					again = false;
				} else {
					// reset the message and command delivered
					codec.setSuppressed(true);
					pendingCommands.clear();

					// end of sync session
					if (commandReceived.size() == 0 && codec.isFinalReceived() == true) {
						again = false;
						if (!statusReceived.isEmpty()) {
							// The loop keeps true only while every status is a server error or a
							// bad request, so a single other code keeps the sync successful.
							boolean serverFailed = true;
							for (StatusXml status : statusReceived) {
								serverFailed = (Status.CODE_SERVER_ERROR.equals(status.getData()) || Status.CODE_BAD_REQUEST.equals(status.getData())) && serverFailed;
							}
							if (serverFailed) {
								result = false;
							}
						}
					}

					AgentLog.debug("++++++++++++++ get some work +++++++++++++++++");
					AgentLog.debug("++ status ++");
					for (StatusXml s : statusReceived) {
						AgentLog.debug("" + s);
					}
					AgentLog.debug("++++++++");
					AgentLog.debug("++ command ++");
					for (CommandXml c : commandReceived) {
						AgentLog.debug("" + c);
					}
					AgentLog.debug("++++++++");
					AgentLog.debug("+++++++++++++++++++++++++++++++");

					// execute the command received and compute the status to be sent
					statusToSend.clear(); // clear old status
					for (int i = 0; i < commandReceived.size(); i++) {
						Status status = commandResolver.execute(commandReceived.get(i).toCommand());

						// A GET gets two ids: one for its status copy and, only when the status is
						// OK, a second for the result carrying the data.
						if (status.getCmd() == CommandType.GET) {
							// a copy of the status is sent as the status of the get
							messageCounter++;
							Status statusCopy = new Status(status.getMsgRef(), status.getCmdRef(), status.getCmdId(), status.getCmd(), status.getTargetRef(), status.getSourceRef(), status.getData());
							statusCopy.setCmdId(messageCounter);
							// Replies reference the server message id, so this must run before
							// codec.clear.
							statusCopy.setMsgRef(codec.getMessageId());
							statusToSend.add(new StatusXml(statusCopy));

							// add the cmd result
							if (Status.CODE_OK.equals(status.getData())) {
								status.setCmdId(++messageCounter);
								status.setMsgRef(codec.getMessageId());
								statusToSend.add(new ResultXml(status));
							}
						} else {
							status.setCmdId(++messageCounter);
							status.setMsgRef(codec.getMessageId());
							statusToSend.add(new StatusXml(status));
						}
					}
				}

				codec.clear();
				AgentLog.debug("++++++++++++++ will send on next loop +++++++++++++++++");
				for (XmlWritable o : statusToSend) {
					AgentLog.debug("" + o);
				}
				AgentLog.debug("+++++++++++++++++++++++++++++++");

			} while (again);

			// lastSyncTime only advances on success, while lastResponseTime is updated on any
			// server reply.
			if (result) {
				lastSyncTime = new Date();
			}
			AgentLog.debug("SyncMLClient::sync Complete. Status = " + result);
		}
		return result;
	}
	
	public class SyncException extends Exception {
		
	}

}
