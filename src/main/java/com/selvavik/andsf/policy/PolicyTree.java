/*
 * Builds a fixed schema of named nodes and hands out its root; each node is typed either as an
 * interior NODE or as a leaf of type CHR, INT, BIN or BOOL. The constructor creates the root,
 * types it NODE, then calls buildTree. buildTree hangs three subtrees from the root, ANDSF, ConnMO
 * and ConnMO_EAP, by creating each node, setting its type and attaching it to a parent under a
 * name with putChild. A child named "*" declares the fields of one list entry, so each list's
 * layout is written once. Nothing is static, so separate PolicyTree objects share no nodes.
 */
package com.selvavik.andsf.policy;

/**
 * This class represents the ANDSF policy tree. The tree is static,
 * being built within the {@code PolicyTree} constructor. As the tree is
 * static there are only getter methods so none of the properties can be set.
 * 
 */
public class PolicyTree 
{
    /**
     * Null only until the constructor assigns it. buildTree reads this field but never reassigns
     * it, so after construction it names the same node for the life of the object. The root has no
     * name of its own: the top-level names ANDSF, ConnMO and ConnMO_EAP exist only as keys under
     * it, so every path into the tree starts with one of those three keys.
     */
    private TreeNode root 					= null;
    
    /**
     * Construction does all the work. When it returns, every node of the schema has been created,
     * typed and attached, and no later call in this class adds, removes or retypes a node.
     * Building many PolicyTree objects therefore repeats the full construction each time, since
     * each instance makes its own nodes with new.
     */
    public PolicyTree()
    {
	// The root must be assigned before buildTree runs. buildTree attaches ANDSF, ConnMO and
	// ConnMO_EAP through this field, and with the field still at its null initializer the first of
	// those calls would throw a NullPointerException.
	root = new TreeNode();
	// Typed NODE like every other node in this class that receives children, since the root holds
	// only the three named subtrees and no leaf value of its own.
	root.setNodeType(TreeNode.NodeType.NODE);
	// buildTree is private and is called only here, so the schema is built exactly once per object
	// and cannot be rebuilt or extended through this class afterwards.
	buildTree();
    }
    
    /**
     * Retrieves the root tree node
     * @return the tree node
     */
    public TreeNode getRoot()
    {
	// Returns the field itself, so repeated calls on one object yield the same node instance, not
	// a freshly built tree. Two different PolicyTree objects return two different roots whose
	// subtrees are made of separate nodes.
	return root;
    }
    
    /**
     * Builds the tree by instantiating the nodes from the definitions
     */
    private void buildTree()
    {
	/**
	 * Root
	 */
	TreeNode node1;
	// Every block in this method follows the same four steps: declare a local, create a TreeNode,
	// set its NodeType, then attach it with putChild on the parent's local under a fixed name. The
	// parent is decided only by which local receives the putChild call, not by where the block
	// sits in the method, so a block written after a deep subtree can still attach to a node
	// higher up. Java's definite-assignment rule rejects a putChild call on a parent local that
	// has not been assigned yet, so a parent block must come before its children.
	node1 = new TreeNode();
	node1.setNodeType(TreeNode.NodeType.NODE);
	// ANDSF is the first of the three children of the root; ConnMO and ConnMO_EAP are attached
	// near the end of this method. The Policy, DiscoveryInformation, ISRP, UE_Profile, Ext and
	// UE_Location subtrees all hang from this node, which is the local node1 throughout.
	root.putChild("ANDSF", node1);
	
	TreeNode node2;
	node2 = new TreeNode();
	node2.setNodeType(TreeNode.NodeType.CHR);
	// A single CHR leaf directly under ANDSF and outside any list, so the schema declares one Name
	// for the whole ANDSF subtree. The ConnMO entry later declares its own Name leaf; the two
	// share a name but have different parents, so they are different nodes on different paths.
	node1.putChild("Name", node2);
	
	TreeNode node3;
	node3 = new TreeNode();
	node3.setNodeType(TreeNode.NodeType.NODE);
	// Policy itself holds no leaves. Its one child, "*", stands for a single policy entry and
	// carries every field such an entry may have, so a policy rule's data always sits one "*"
	// level below Policy.
	node1.putChild("Policy", node3);
	
	TreeNode node4;
	node4 = new TreeNode();
	node4.setNodeType(TreeNode.NodeType.NODE);
	// Worked path: the priority of a policy entry is reached from the root by the keys ANDSF,
	// Policy, "*" and RulePriority, which ends at the INT node created in the next block, four
	// edges below the root.
	node3.putChild("*", node4);
	
	TreeNode node5;
	node5 = new TreeNode();
	node5.setNodeType(TreeNode.NodeType.INT);
	node4.putChild("RulePriority", node5);
	
	TreeNode node6;
	node6 = new TreeNode();
	node6.setNodeType(TreeNode.NodeType.NODE);
	// PrioritizedAccess is a list nested inside a policy entry, so a path to its leaves passes "*"
	// twice. For example, ANDSF, Policy, "*", PrioritizedAccess, "*", AccessId is six edges from
	// the root and ends at a CHR leaf.
	node4.putChild("PrioritizedAccess", node6);
	
	TreeNode node7;
	node7 = new TreeNode();
	node7.setNodeType(TreeNode.NodeType.NODE);
	node6.putChild("*", node7);

	TreeNode node8;
	node8 = new TreeNode();
	node8.setNodeType(TreeNode.NodeType.INT);
	// Each access entry has four leaves: AccessTechnology and AccessNetworkPriority are INT, while
	// AccessId and SecondaryAccessId are CHR. The same four names with the same types are declared
	// again for every RoutingRule entry in the three ISRP branches, each time with separate nodes.
	node7.putChild("AccessTechnology", node8);
	
	TreeNode node9;
	node9 = new TreeNode();
	node9.setNodeType(TreeNode.NodeType.CHR);
	node7.putChild("AccessId", node9);
	
	TreeNode node10;
	node10 = new TreeNode();
	node10.setNodeType(TreeNode.NodeType.CHR);
	node7.putChild("SecondaryAccessId", node10);
	
	TreeNode node11;
	node11 = new TreeNode();
	node11.setNodeType(TreeNode.NodeType.INT);
	node7.putChild("AccessNetworkPriority", node11);
	
	TreeNode node12;
	node12 = new TreeNode();
	node12.setNodeType(TreeNode.NodeType.NODE);
	// ValidityArea groups five area kinds under a policy entry: 3GPP_Location, 3GPP2_Location,
	// WiMAX_Location, WLAN_Location and Geo_Location. The same five-kind layout is built again for
	// DiscoveryInformation's AccessNetworkArea and for each ISRP RoutingCriteria entry, and in a
	// variant form for UE_Location. Every copy is made of its own nodes, so changing a name or
	// type in one copy leaves the others unchanged and each must be edited on its own.
	node4.putChild("ValidityArea", node12);
	
	TreeNode node13;
	node13 = new TreeNode();
	node13.setNodeType(TreeNode.NodeType.NODE);
	// Like most area kinds, 3GPP_Location is a list whose "*" entry holds the fields of one
	// location, so a single ValidityArea can list several 3GPP locations.
	node12.putChild("3GPP_Location", node13);
	
	TreeNode node14;
	node14 = new TreeNode();
	node14.setNodeType(TreeNode.NodeType.NODE);
	node13.putChild("*", node14);
	
	TreeNode node15;
	node15 = new TreeNode();
	node15.setNodeType(TreeNode.NodeType.CHR);
	// In a 3GPP location entry, PLMN, TAC and LAC are CHR, while the three cell identifiers that
	// follow, GERAN_CI, UTRAN_CI and EUTRA_CI, are BIN. Every 3GPP_Location entry built in this
	// method keeps this split between CHR area codes and BIN cell identifiers.
	node14.putChild("PLMN", node15);
	
	TreeNode node16;
	node16 = new TreeNode();
	node16.setNodeType(TreeNode.NodeType.CHR);
	node14.putChild("TAC", node16);
	
	TreeNode node17;
	node17 = new TreeNode();
	node17.setNodeType(TreeNode.NodeType.CHR);
	node14.putChild("LAC", node17);
	
	TreeNode node18;
	node18 = new TreeNode();
	node18.setNodeType(TreeNode.NodeType.BIN);
	node14.putChild("GERAN_CI", node18);
	
	TreeNode node19;
	node19 = new TreeNode();
	node19.setNodeType(TreeNode.NodeType.BIN);
	node14.putChild("UTRAN_CI", node19);
	
	TreeNode node20;
	node20 = new TreeNode();
	node20.setNodeType(TreeNode.NodeType.BIN);
	node14.putChild("EUTRA_CI", node20);
	
	TreeNode node21;
	node21 = new TreeNode();
	node21.setNodeType(TreeNode.NodeType.NODE);
	// Unlike the other area kinds, 3GPP2_Location has no "*" of its own. It holds two separate
	// lists, 1x and HRPD, each with its own "*". A 1x base identifier is therefore reached by
	// ANDSF, Policy, "*", ValidityArea, 3GPP2_Location, 1x, "*", Base_ID, eight edges from the
	// root.
	node12.putChild("3GPP2_Location", node21);
	
	TreeNode node22;
	node22 = new TreeNode();
	node22.setNodeType(TreeNode.NodeType.NODE);
	node21.putChild("1x", node22);
	
	TreeNode node23;
	node23 = new TreeNode();
	node23.setNodeType(TreeNode.NodeType.NODE);
	node22.putChild("*", node23);
	
	TreeNode node24;
	node24 = new TreeNode();
	node24.setNodeType(TreeNode.NodeType.CHR);
	// The three 1x identifiers, SID, NID and Base_ID, are all declared CHR; none of them is INT or
	// BIN.
	node23.putChild("SID", node24);
	
	TreeNode node25;
	node25 = new TreeNode();
	node25.setNodeType(TreeNode.NodeType.CHR);
	node23.putChild("NID", node25);
	
	TreeNode node26;
	node26 = new TreeNode();
	node26.setNodeType(TreeNode.NodeType.CHR);
	node23.putChild("Base_ID", node26);
	
	TreeNode node27;
	node27 = new TreeNode();
	node27.setNodeType(TreeNode.NodeType.NODE);
	// HRPD entries carry two leaves, Sector_ID and Netmask, both BIN. They have no CHR or INT
	// leaves, unlike the 1x entries beside them.
	node21.putChild("HRPD", node27);
	
	TreeNode node28;
	node28 = new TreeNode();
	node28.setNodeType(TreeNode.NodeType.NODE);
	node27.putChild("*", node28);
	
	TreeNode node29;
	node29 = new TreeNode();
	node29.setNodeType(TreeNode.NodeType.BIN);
	node28.putChild("Sector_ID", node29);
	
	TreeNode node30;
	node30 = new TreeNode();
	node30.setNodeType(TreeNode.NodeType.BIN);
	node28.putChild("Netmask", node30);
	
	TreeNode node31;
	node31 = new TreeNode();
	node31.setNodeType(TreeNode.NodeType.NODE);
	// WiMAX_Location entries carry two CHR leaves, NAP-ID and BS-ID, with no further nesting below
	// the "*".
	node12.putChild("WiMAX_Location", node31);
	
	TreeNode node32;
	node32 = new TreeNode();
	node32.setNodeType(TreeNode.NodeType.NODE);
	node31.putChild("*", node32);
	
	TreeNode node33;
	node33 = new TreeNode();
	node33.setNodeType(TreeNode.NodeType.CHR);
	node32.putChild("NAP-ID", node33);
	
	TreeNode node34;
	node34 = new TreeNode();
	node34.setNodeType(TreeNode.NodeType.CHR);
	node32.putChild("BS-ID", node34);
	
	TreeNode node35;
	node35 = new TreeNode();
	node35.setNodeType(TreeNode.NodeType.NODE);
	// WLAN_Location entries carry three CHR leaves, HESSID, SSID and BSSID. No WLAN identifier in
	// this block is typed BIN.
	node12.putChild("WLAN_Location", node35);
	
	TreeNode node36;
	node36 = new TreeNode();
	node36.setNodeType(TreeNode.NodeType.NODE);
	node35.putChild("*", node36);
	
	TreeNode node37;
	node37 = new TreeNode();
	node37.setNodeType(TreeNode.NodeType.CHR);
	node36.putChild("HESSID", node37);
	
	TreeNode node38;
	node38 = new TreeNode();
	node38.setNodeType(TreeNode.NodeType.CHR);
	node36.putChild("SSID", node38);
	
	TreeNode node39;
	node39 = new TreeNode();
	node39.setNodeType(TreeNode.NodeType.CHR);
	node36.putChild("BSSID", node39);
	
	TreeNode node40;
	node40 = new TreeNode();
	node40.setNodeType(TreeNode.NodeType.NODE);
	// Geo_Location adds one more level than the other kinds: a Circular list whose "*" entry holds
	// AnchorLatitude and AnchorLongitude as BIN and Radius as INT. The path to a radius is ANDSF,
	// Policy, "*", ValidityArea, Geo_Location, Circular, "*", Radius, eight edges from the root.
	node12.putChild("Geo_Location", node40);
	
	TreeNode node41;
	node41 = new TreeNode();
	node41.setNodeType(TreeNode.NodeType.NODE);
	node40.putChild("Circular", node41);
	
	TreeNode node42;
	node42 = new TreeNode();
	node42.setNodeType(TreeNode.NodeType.NODE);
	node41.putChild("*", node42);
	
	TreeNode node43;
	node43 = new TreeNode();
	node43.setNodeType(TreeNode.NodeType.BIN);
	node42.putChild("AnchorLatitude", node43);
	
	TreeNode node44;
	node44 = new TreeNode();
	node44.setNodeType(TreeNode.NodeType.BIN);
	node42.putChild("AnchorLongitude", node44);
	
	TreeNode node45;
	node45 = new TreeNode();
	node45.setNodeType(TreeNode.NodeType.INT);
	node42.putChild("Radius", node45);
	
	TreeNode node46;
	node46 = new TreeNode();
	node46.setNodeType(TreeNode.NodeType.BOOL);
	// This block returns to node4, the policy entry, after the whole ValidityArea subtree. Roaming
	// is a BOOL leaf of the entry and a sibling of RulePriority, PrioritizedAccess and
	// ValidityArea, even though its block is written after the deeply nested location blocks.
	node4.putChild("Roaming", node46);
	
	TreeNode node47;
	node47 = new TreeNode();
	node47.setNodeType(TreeNode.NodeType.CHR);
	// A PLMN leaf directly on the policy entry. It is separate from the PLMN leaves inside 3GPP
	// location entries: they share a name but have different parents, so they are distinct nodes
	// reached by different paths, for example ANDSF, Policy, "*", PLMN versus a path that goes
	// through ValidityArea.
	node4.putChild("PLMN", node47);
	
	
	TreeNode node48;
	node48 = new TreeNode();
	node48.setNodeType(TreeNode.NodeType.NODE);
	// TimeOfDay is a list of time windows per policy entry. All four of its leaves, TimeStart,
	// TimeStop, DateStart and DateStop, are CHR, so times and dates are declared as character data
	// rather than INT.
	node4.putChild("TimeOfDay", node48);
	
	TreeNode node49;
	node49 = new TreeNode();
	node49.setNodeType(TreeNode.NodeType.NODE);
	node48.putChild("*", node49);
	
	TreeNode node50;
	node50 = new TreeNode();
	node50.setNodeType(TreeNode.NodeType.CHR);
	node49.putChild("TimeStart", node50);
	
	TreeNode node51;
	node51 = new TreeNode();
	node51.setNodeType(TreeNode.NodeType.CHR);
	node49.putChild("TimeStop", node51);
	
	TreeNode node52;
	node52 = new TreeNode();
	node52.setNodeType(TreeNode.NodeType.CHR);
	node49.putChild("DateStart", node52);
	
	TreeNode node53;
	node53 = new TreeNode();
	node53.setNodeType(TreeNode.NodeType.CHR);
	node49.putChild("DateStop", node53);
	
	TreeNode node54;
	node54 = new TreeNode();
	node54.setNodeType(TreeNode.NodeType.BOOL);
	// UpdatePolicy is the last child added to the policy entry. The entry then has seven children:
	// RulePriority, PrioritizedAccess, ValidityArea, Roaming, PLMN, TimeOfDay and UpdatePolicy, of
	// which three are leaves typed INT, BOOL and CHR and the rest are interior nodes.
	node4.putChild("UpdatePolicy", node54);
	
	TreeNode node55;
	node55 = new TreeNode();
	node55.setNodeType(TreeNode.NodeType.NODE);
	// DiscoveryInformation is the second list under ANDSF. Each entry declares AccessNetworkType
	// as INT, an AccessNetworkArea subtree, and AccessNetworkInformationRef and PLMN as CHR
	// leaves.
	node1.putChild("DiscoveryInformation", node55);
	
	TreeNode node56;
	node56 = new TreeNode();
	node56.setNodeType(TreeNode.NodeType.NODE);
	node55.putChild("*", node56);
	
	TreeNode node57;
	node57 = new TreeNode();
	node57.setNodeType(TreeNode.NodeType.INT);
	node56.putChild("AccessNetworkType", node57);
	
	TreeNode node58;
	node58 = new TreeNode();
	node58.setNodeType(TreeNode.NodeType.NODE);
	// AccessNetworkArea repeats the five area kinds of ValidityArea with identical names, nesting
	// and leaf types, but every node beneath it is newly created, so it is a separate copy of that
	// layout and not a shared one.
	node56.putChild("AccessNetworkArea", node58);
	
	TreeNode node59;
	node59 = new TreeNode();
	node59.setNodeType(TreeNode.NodeType.NODE);
	node58.putChild("3GPP_Location", node59);
	
	TreeNode node60;
	node60 = new TreeNode();
	node60.setNodeType(TreeNode.NodeType.NODE);
	node59.putChild("*", node60);
	
	TreeNode node61;
	node61 = new TreeNode();
	node61.setNodeType(TreeNode.NodeType.CHR);
	node60.putChild("PLMN", node61);
	
	TreeNode node62;
	node62 = new TreeNode();
	node62.setNodeType(TreeNode.NodeType.CHR);
	node60.putChild("TAC", node62);
	
	TreeNode node63;
	node63 = new TreeNode();
	node63.setNodeType(TreeNode.NodeType.CHR);
	node60.putChild("LAC", node63);
	
	TreeNode node64;
	node64 = new TreeNode();
	node64.setNodeType(TreeNode.NodeType.BIN);
	node60.putChild("GERAN_CI", node64);
	
	TreeNode node65;
	node65 = new TreeNode();
	node65.setNodeType(TreeNode.NodeType.BIN);
	node60.putChild("UTRAN_CI", node65);
	
	TreeNode node66;
	node66 = new TreeNode();
	node66.setNodeType(TreeNode.NodeType.BIN);
	node60.putChild("EUTRA_CI", node66);
	
	TreeNode node67;
	node67 = new TreeNode();
	node67.setNodeType(TreeNode.NodeType.NODE);
	node58.putChild("3GPP2_Location", node67);
	
	TreeNode node68;
	node68 = new TreeNode();
	node68.setNodeType(TreeNode.NodeType.NODE);
	node67.putChild("1x", node68);
	
	TreeNode node69;
	node69 = new TreeNode();
	node69.setNodeType(TreeNode.NodeType.NODE);
	node68.putChild("*", node69);
	
	TreeNode node70;
	node70 = new TreeNode();
	node70.setNodeType(TreeNode.NodeType.CHR);
	node69.putChild("SID", node70);
	
	TreeNode node71;
	node71 = new TreeNode();
	node71.setNodeType(TreeNode.NodeType.CHR);
	node69.putChild("NID", node71);
	
	TreeNode node72;
	node72 = new TreeNode();
	node72.setNodeType(TreeNode.NodeType.CHR);
	node69.putChild("Base_ID", node72);
	
	TreeNode node73;
	node73 = new TreeNode();
	node73.setNodeType(TreeNode.NodeType.NODE);
	node67.putChild("HRPD", node73);
	
	TreeNode node74;
	node74 = new TreeNode();
	node74.setNodeType(TreeNode.NodeType.NODE);
	node73.putChild("*", node74);
	
	TreeNode node75;
	node75 = new TreeNode();
	node75.setNodeType(TreeNode.NodeType.BIN);
	node74.putChild("Sector_ID", node75);
	
	TreeNode node76;
	node76 = new TreeNode();
	node76.setNodeType(TreeNode.NodeType.BIN);
	node74.putChild("Netmask", node76);
	
	TreeNode node77;
	node77 = new TreeNode();
	node77.setNodeType(TreeNode.NodeType.NODE);
	node58.putChild("WiMAX_Location", node77);
	
	TreeNode node78;
	node78 = new TreeNode();
	node78.setNodeType(TreeNode.NodeType.NODE);
	node77.putChild("*", node78);
	
	TreeNode node79;
	node79 = new TreeNode();
	node79.setNodeType(TreeNode.NodeType.CHR);
	node78.putChild("NAP-ID", node79);
	
	TreeNode node80;
	node80 = new TreeNode();
	node80.setNodeType(TreeNode.NodeType.CHR);
	node78.putChild("BS-ID", node80);
	
	TreeNode node81;
	node81 = new TreeNode();
	node81.setNodeType(TreeNode.NodeType.NODE);
	node58.putChild("WLAN_Location", node81);
	
	TreeNode node82;
	node82 = new TreeNode();
	node82.setNodeType(TreeNode.NodeType.NODE);
	node81.putChild("*", node82);
	
	TreeNode node83;
	node83 = new TreeNode();
	node83.setNodeType(TreeNode.NodeType.CHR);
	node82.putChild("HESSID", node83);
	
	TreeNode node84;
	node84 = new TreeNode();
	node84.setNodeType(TreeNode.NodeType.CHR);
	node82.putChild("SSID", node84);
	
	TreeNode node85;
	node85 = new TreeNode();
	node85.setNodeType(TreeNode.NodeType.CHR);
	node82.putChild("BSSID", node85);
	
	TreeNode node86;
	node86 = new TreeNode();
	node86.setNodeType(TreeNode.NodeType.NODE);
	node58.putChild("Geo_Location", node86);
	
	TreeNode node87;
	node87 = new TreeNode();
	node87.setNodeType(TreeNode.NodeType.NODE);
	node86.putChild("Circular", node87);
	
	TreeNode node88;
	node88 = new TreeNode();
	node88.setNodeType(TreeNode.NodeType.NODE);
	node87.putChild("*", node88);
	
	TreeNode node89;
	node89 = new TreeNode();
	node89.setNodeType(TreeNode.NodeType.BIN);
	node88.putChild("AnchorLatitude", node89);
	
	TreeNode node90;
	node90 = new TreeNode();
	node90.setNodeType(TreeNode.NodeType.BIN);
	node88.putChild("AnchorLongitude", node90);
	
	TreeNode node91;
	node91 = new TreeNode();
	node91.setNodeType(TreeNode.NodeType.INT);
	node88.putChild("Radius", node91);
	
	TreeNode node92;
	node92 = new TreeNode();
	node92.setNodeType(TreeNode.NodeType.CHR);
	// This block goes back to node56, the discovery entry, once the whole area subtree is done.
	// AccessNetworkInformationRef and the PLMN after it are CHR leaves of the entry itself, not of
	// any location.
	node56.putChild("AccessNetworkInformationRef", node92);
	
	TreeNode node93;
	node93 = new TreeNode();
	node93.setNodeType(TreeNode.NodeType.CHR);
	node56.putChild("PLMN", node93);
	
	
	TreeNode node94;
	node94 = new TreeNode();
	node94.setNodeType(TreeNode.NodeType.NODE);
	// ISRP is the third list under ANDSF. An ISRP entry holds three rule branches, ForFlowBased,
	// ForServiceBased and ForNonSeamlessOffload, plus the entry-level Roaming, PLMN and
	// UpdatePolicy leaves, which are attached only after all three branches have been built.
	node1.putChild("ISRP", node94);
	
	TreeNode node95;
	node95 = new TreeNode();
	node95.setNodeType(TreeNode.NodeType.NODE);
	node94.putChild("*", node95);
	
	TreeNode node96;
	node96 = new TreeNode();
	node96.setNodeType(TreeNode.NodeType.NODE);
	// ForFlowBased is a list. Each entry, node97, gets an IPFlow list, a RoutingCriteria list, a
	// RoutingRule list and a RulePriority INT leaf, in that order, scattered through the blocks
	// below.
	node95.putChild("ForFlowBased", node96);
	
	TreeNode node97;
	node97 = new TreeNode();
	node97.setNodeType(TreeNode.NodeType.NODE);
	node96.putChild("*", node97);
	
	TreeNode node98;
	node98	= new TreeNode();
	node98.setNodeType(TreeNode.NodeType.NODE);
	// IPFlow entries describe traffic to match: an App-ID list, an address type, source and
	// destination address ranges, a protocol type, source and destination port ranges, a QoS value
	// and a domain name.
	node97.putChild("IPFlow", node98);

	TreeNode node99;
	node99 = new TreeNode();
	node99.setNodeType(TreeNode.NodeType.NODE);
	node98.putChild("*", node99);


	TreeNode node100;
	node100 = new TreeNode();
	node100.setNodeType(TreeNode.NodeType.NODE);
	// One of the deepest chains in the tree starts here: the application identifier sits at ANDSF,
	// ISRP, "*", ForFlowBased, "*", IPFlow, "*", App-ID, "*", OSApps, "*", OSAppId. That is twelve
	// edges from the root, five of them "*".
	node99.putChild("App-ID", node100);
	
	TreeNode node101;
	node101 = new TreeNode();
	node101.setNodeType(TreeNode.NodeType.NODE);
	node100.putChild("*", node101);	
	
	TreeNode node102;
	node102 = new TreeNode();
	node102.setNodeType(TreeNode.NodeType.CHR);
	// Each App-ID entry pairs an OSId CHR leaf with an OSApps list, so one OSId can carry several
	// OSAppId values below it.
	node101.putChild("OSId", node102);
	
	TreeNode node103;
	node103 = new TreeNode();
	node103.setNodeType(TreeNode.NodeType.NODE);
	node101.putChild("OSApps", node103);
	
	TreeNode node104;
	node104 = new TreeNode();
	node104.setNodeType(TreeNode.NodeType.NODE);
	node103.putChild("*", node104);
	
	TreeNode node105;
	node105 = new TreeNode();
	node105.setNodeType(TreeNode.NodeType.CHR);
	node104.putChild("OSAppId", node105);
	
	TreeNode node106;
	node106 = new TreeNode();
	node106.setNodeType(TreeNode.NodeType.CHR);
	// AddressType comes first, followed by start and end leaves for the source and destination
	// addresses, all CHR. Each range is held as two separate leaves under the same IPFlow entry,
	// with no node grouping a start with its end.
	node99.putChild("AddressType", node106);
	
	TreeNode node107;
	node107 = new TreeNode();
	node107.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("StartSourceIPAddress", node107);
	
	TreeNode node108;
	node108 = new TreeNode();
	node108.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("EndSourceIPAddress", node108);
	
	TreeNode node109;
	node109 = new TreeNode();
	node109.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("StartDestIPAddress", node109);
	
	TreeNode node110;
	node110 = new TreeNode();
	node110.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("EndDestIPAddress", node110);
	
	TreeNode node111;
	node111 = new TreeNode();
	node111.setNodeType(TreeNode.NodeType.CHR);
	// ProtocolType is declared CHR like the address leaves around it.
	node99.putChild("ProtocolType", node111);
	
	
	TreeNode node112;
	node112 = new TreeNode();
	node112.setNodeType(TreeNode.NodeType.CHR);
	// The four port-range leaves are also declared CHR, not INT, so the schema types port numbers
	// the same way as the address leaves beside them.
	node99.putChild("StartSourcePortNumber", node112);
	
	TreeNode node113;
	node113 = new TreeNode();
	node113.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("EndSourcePortNumber", node113);
	
	TreeNode node114;
	node114 = new TreeNode();
	node114.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("StartDestPortNumber", node114);
	
	TreeNode node115;
	node115 = new TreeNode();
	node115.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("EndDestPortNumber", node115);
	
	TreeNode node116;
	node116 = new TreeNode();
	node116.setNodeType(TreeNode.NodeType.BIN);
	// QoS is the only BIN leaf in an IPFlow entry; every other leaf in the entry, including the
	// DomainName added next, is CHR.
	node99.putChild("QoS", node116);
	
	TreeNode node117;
	node117 = new TreeNode();
	node117.setNodeType(TreeNode.NodeType.CHR);
	node99.putChild("DomainName", node117);
	
	
	TreeNode node118;
	node118 = new TreeNode();
	node118.setNodeType(TreeNode.NodeType.NODE);
	// RoutingCriteria is a list inside the flow-based entry. Each criteria entry, node119, holds a
	// ValidityArea, a TimeOfDay list and an APN leaf.
	node97.putChild("RoutingCriteria", node118);
	
	TreeNode node119;
	node119 = new TreeNode();
	node119.setNodeType(TreeNode.NodeType.NODE);
	node118.putChild("*", node119);
	
	TreeNode node120;
	node120 = new TreeNode();
	node120.setNodeType(TreeNode.NodeType.NODE);
	// This is the third copy of the ValidityArea layout. A cell identifier here is reached by
	// ANDSF, ISRP, "*", ForFlowBased, "*", RoutingCriteria, "*", ValidityArea, 3GPP_Location, "*",
	// EUTRA_CI, eleven edges from the root.
	node119.putChild("ValidityArea", node120);
	
	TreeNode node121;
	node121 = new TreeNode();
	node121.setNodeType(TreeNode.NodeType.NODE);
	node120.putChild("3GPP_Location", node121);
	
	TreeNode node122;
	node122 = new TreeNode();
	node122.setNodeType(TreeNode.NodeType.NODE);
	node121.putChild("*", node122);
	
	TreeNode node123;
	node123 = new TreeNode();
	node123.setNodeType(TreeNode.NodeType.CHR);
	node122.putChild("PLMN", node123);
	
	TreeNode node124;
	node124 = new TreeNode();
	node124.setNodeType(TreeNode.NodeType.CHR);
	node122.putChild("TAC", node124);
	
	TreeNode node125;
	node125 = new TreeNode();
	node125.setNodeType(TreeNode.NodeType.CHR);
	node122.putChild("LAC", node125);
	
	TreeNode node126;
	node126 = new TreeNode();
	node126.setNodeType(TreeNode.NodeType.BIN);
	node122.putChild("GERAN_CI", node126);
	
	TreeNode node127;
	node127 = new TreeNode();
	node127.setNodeType(TreeNode.NodeType.BIN);
	node122.putChild("UTRAN_CI", node127);
	
	TreeNode node128;
	node128 = new TreeNode();
	node128.setNodeType(TreeNode.NodeType.BIN);
	node122.putChild("EUTRA_CI", node128);
	
	TreeNode node129;
	node129 = new TreeNode();
	node129.setNodeType(TreeNode.NodeType.NODE);
	node120.putChild("3GPP2_Location", node129);
	
	TreeNode node130;
	node130 = new TreeNode();
	node130.setNodeType(TreeNode.NodeType.NODE);
	node129.putChild("1x", node130);
	
	TreeNode node131;
	node131 = new TreeNode();
	node131.setNodeType(TreeNode.NodeType.NODE);
	node130.putChild("*", node131);
	
	TreeNode node132;
	node132 = new TreeNode();
	node132.setNodeType(TreeNode.NodeType.CHR);
	node131.putChild("SID", node132);
	
	TreeNode node133;
	node133 = new TreeNode();
	node133.setNodeType(TreeNode.NodeType.CHR);
	node131.putChild("NID", node133);
	
	TreeNode node134;
	node134 = new TreeNode();
	node134.setNodeType(TreeNode.NodeType.CHR);
	node131.putChild("Base_ID", node134);
	
	
	TreeNode node135;
	node135 = new TreeNode();
	node135.setNodeType(TreeNode.NodeType.NODE);
	node129.putChild("HRPD", node135);
	
	TreeNode node136;
	node136 = new TreeNode();
	node136.setNodeType(TreeNode.NodeType.NODE);
	node135.putChild("*", node136);
	
	TreeNode node137;
	node137 = new TreeNode();
	node137.setNodeType(TreeNode.NodeType.BIN);
	node136.putChild("Sector_ID", node137);
	
	TreeNode node138;
	node138 = new TreeNode();
	node138.setNodeType(TreeNode.NodeType.BIN);
	node136.putChild("Netmask", node138);
	
	
	TreeNode node139;
	node139 = new TreeNode();
	node139.setNodeType(TreeNode.NodeType.NODE);
	node120.putChild("WiMAX_Location", node139);
	
	TreeNode node140;
	node140 = new TreeNode();
	node140.setNodeType(TreeNode.NodeType.NODE);
	node139.putChild("*", node140);
	
	TreeNode node141;
	node141 = new TreeNode();
	node141.setNodeType(TreeNode.NodeType.CHR);
	node140.putChild("NAP-ID", node141);
	
	TreeNode node142;
	node142 = new TreeNode();
	node142.setNodeType(TreeNode.NodeType.CHR);
	node140.putChild("BS-ID", node142);
	
	
	TreeNode node143;
	node143 = new TreeNode();
	node143.setNodeType(TreeNode.NodeType.NODE);
	node120.putChild("WLAN_Location", node143);
	
	TreeNode node144;
	node144 = new TreeNode();
	node144.setNodeType(TreeNode.NodeType.NODE);
	node143.putChild("*", node144);
	
	TreeNode node145;
	node145 = new TreeNode();
	node145.setNodeType(TreeNode.NodeType.CHR);
	node144.putChild("HESSID", node145);
	
	TreeNode node146;
	node146 = new TreeNode();
	node146.setNodeType(TreeNode.NodeType.CHR);
	node144.putChild("SSID", node146);
	
	TreeNode node147;
	node147 =new TreeNode();
	node147.setNodeType(TreeNode.NodeType.CHR);
	node144.putChild("BSSID", node147);
	
	TreeNode node148;
	node148 = new TreeNode();
	node148.setNodeType(TreeNode.NodeType.NODE);
	node120.putChild("Geo_Location", node148);
	
	TreeNode node149;
	node149 = new TreeNode();
	node149.setNodeType(TreeNode.NodeType.NODE);
	node148.putChild("Circular", node149);
	
	TreeNode node150;
	node150 = new TreeNode();
	node150.setNodeType(TreeNode.NodeType.NODE);
	node149.putChild("*", node150);
	
	TreeNode node151;
	node151 = new TreeNode();
	node151.setNodeType(TreeNode.NodeType.BIN);
	node150.putChild("AnchorLatitude", node151);
	
	TreeNode node152;
	node152 = new TreeNode();
	node152.setNodeType(TreeNode.NodeType.BIN);
	node150.putChild("AnchorLongitude", node152);
	
	TreeNode node153;
	node153 = new TreeNode();
	node153.setNodeType(TreeNode.NodeType.INT);
	node150.putChild("Radius", node153);

	
	
	TreeNode node154;
	node154 = new TreeNode();
	node154.setNodeType(TreeNode.NodeType.NODE);
	// TimeOfDay attaches to node119, the criteria entry, after its ValidityArea subtree. It
	// declares the same four CHR leaves as the policy-level TimeOfDay, again with its own nodes.
	node119.putChild("TimeOfDay", node154);
	
	TreeNode node155;
	node155 = new TreeNode();
	node155.setNodeType(TreeNode.NodeType.NODE);
	node154.putChild("*", node155);
	
	TreeNode node156;
	node156 = new TreeNode();
	node156.setNodeType(TreeNode.NodeType.CHR);
	node155.putChild("TimeStart", node156);
	
	TreeNode node157;
	node157 = new TreeNode();
	node157.setNodeType(TreeNode.NodeType.CHR);
	node155.putChild("TimeStop", node157);
	
	TreeNode node158;
	node158 = new TreeNode();
	node158.setNodeType(TreeNode.NodeType.CHR);
	node155.putChild("DateStart", node158);
	
	TreeNode node159;
	node159 = new TreeNode();
	node159.setNodeType(TreeNode.NodeType.CHR);
	node155.putChild("DateStop", node159);
	
	TreeNode node160;
	node160 = new TreeNode();
	node160.setNodeType(TreeNode.NodeType.CHR);
	// APN is a CHR leaf added last to the flow-based criteria entry.
	node119.putChild("APN", node160);
	
	TreeNode node161;
	node161 = new TreeNode();
	node161.setNodeType(TreeNode.NodeType.NODE);
	// RoutingRule attaches back to node97, the flow-based entry, not to the criteria entry. Its
	// "*" entry declares the same four leaves and types as a PrioritizedAccess entry.
	node97.putChild("RoutingRule", node161);
	
	TreeNode node162;
	node162 = new TreeNode();
	node162.setNodeType(TreeNode.NodeType.NODE);
	node161.putChild("*", node162);
	
	TreeNode node163;
	node163 = new TreeNode();
	node163.setNodeType(TreeNode.NodeType.INT);
	node162.putChild("AccessTechnology", node163);
	
	TreeNode node164;
	node164 = new TreeNode();
	node164.setNodeType(TreeNode.NodeType.CHR);
	node162.putChild("AccessId", node164);
	
	TreeNode node165;
	node165 = new TreeNode();
	node165.setNodeType(TreeNode.NodeType.CHR);
	node162.putChild("SecondaryAccessId", node165);
	
	TreeNode node166;
	node166 = new TreeNode();
	node166.setNodeType(TreeNode.NodeType.INT);
	node162.putChild("AccessNetworkPriority", node166);
	
	
	TreeNode node167;
	node167 = new TreeNode();
	node167.setNodeType(TreeNode.NodeType.INT);
	// RulePriority is an INT leaf on node97, so in ISRP a priority sits on the whole flow-based
	// rule, just as RulePriority sits on a policy entry under Policy.
	node97.putChild("RulePriority", node167);
	
	TreeNode node168;
	node168 = new TreeNode();
	node168.setNodeType(TreeNode.NodeType.NODE);
	// ForServiceBased differs from ForFlowBased: its entry, node169, has no IPFlow list. Instead
	// it starts with an APN CHR leaf directly on the entry, then RoutingCriteria, RoutingRule and
	// RulePriority.
	node95.putChild("ForServiceBased", node168);
	
	TreeNode node169;
	node169 = new TreeNode();
	node169.setNodeType(TreeNode.NodeType.NODE);
	node168.putChild("*", node169);
	
	TreeNode node170;
	node170 = new TreeNode();
	node170.setNodeType(TreeNode.NodeType.CHR);
	node169.putChild("APN", node170);
	
	TreeNode node171;
	node171 = new TreeNode();
	node171.setNodeType(TreeNode.NodeType.NODE);
	node169.putChild("RoutingCriteria", node171);
	
	TreeNode node172;
	node172 = new TreeNode();
	node172.setNodeType(TreeNode.NodeType.NODE);
	node171.putChild("*", node172);
	
	
	TreeNode node173;
	node173 = new TreeNode();
	node173.setNodeType(TreeNode.NodeType.CHR);
	// Within a service-based criteria entry, APN is added first, before ValidityArea and
	// TimeOfDay, whereas in flow-based criteria it is added last. Both kinds of criteria entry end
	// up with the same three child names.
	node172.putChild("APN", node173);
	
	TreeNode node174;
	node174 = new TreeNode();
	node174.setNodeType(TreeNode.NodeType.NODE);
	node172.putChild("ValidityArea", node174);
	
	TreeNode node175;
	node175 = new TreeNode();
	node175.setNodeType(TreeNode.NodeType.NODE);
	node174.putChild("3GPP_Location", node175);
	
	TreeNode node176;
	node176 = new TreeNode();
	node176.setNodeType(TreeNode.NodeType.NODE);
	node175.putChild("*", node176);
	
	TreeNode node177;
	node177 = new TreeNode();
	node177.setNodeType(TreeNode.NodeType.CHR);
	node176.putChild("PLMN", node177);
	
	TreeNode node178;
	node178 = new TreeNode();
	node178.setNodeType(TreeNode.NodeType.CHR);
	node176.putChild("TAC", node178);
	
	TreeNode node179;
	node179 = new TreeNode();
	node179.setNodeType(TreeNode.NodeType.CHR);
	node176.putChild("LAC", node179);
	
	TreeNode node180;
	node180 = new TreeNode();
	node180.setNodeType(TreeNode.NodeType.BIN);
	node176.putChild("GERAN_CI", node180);
	
	TreeNode node181;
	node181 = new TreeNode();
	node181.setNodeType(TreeNode.NodeType.BIN);
	node176.putChild("UTRAN_CI", node181);
	
	TreeNode node182;
	node182 = new TreeNode();
	node182.setNodeType(TreeNode.NodeType.BIN);
	node176.putChild("EUTRA_CI", node182);
	
	TreeNode node183;
	node183 = new TreeNode();
	node183.setNodeType(TreeNode.NodeType.NODE);
	node174.putChild("3GPP2_Location", node183);
	
	TreeNode node184;
	node184 = new TreeNode();
	node184.setNodeType(TreeNode.NodeType.NODE);
	node183.putChild("1x", node184);
	
	TreeNode node185;
	node185 = new TreeNode();
	node185.setNodeType(TreeNode.NodeType.NODE);
	node184.putChild("*", node185);
	
	TreeNode node186;
	node186 = new TreeNode();
	node186.setNodeType(TreeNode.NodeType.CHR);
	node185.putChild("SID", node186);
	
	TreeNode node187;
	node187 = new TreeNode();
	node187.setNodeType(TreeNode.NodeType.CHR);
	node185.putChild("NID", node187);
	
	TreeNode node188;
	node188 = new TreeNode();
	node188.setNodeType(TreeNode.NodeType.CHR);
	node185.putChild("Base_ID", node188);
	
	
	TreeNode node189;
	node189 = new TreeNode();
	node189.setNodeType(TreeNode.NodeType.NODE);
	node183.putChild("HRPD", node189);
	
	TreeNode node190;
	node190 = new TreeNode();
	node190.setNodeType(TreeNode.NodeType.NODE);
	node189.putChild("*", node190);
	
	TreeNode node191;
	node191 = new TreeNode();
	node191.setNodeType(TreeNode.NodeType.BIN);
	node190.putChild("Sector_ID", node191);
	
	TreeNode node192;
	node192 = new TreeNode();
	node192.setNodeType(TreeNode.NodeType.BIN);
	node190.putChild("Netmask", node192);
	
	
	TreeNode node193;
	node193 = new TreeNode();
	node193.setNodeType(TreeNode.NodeType.NODE);
	node174.putChild("WiMAX_Location", node193);
	
	TreeNode node194;
	node194 = new TreeNode();
	node194.setNodeType(TreeNode.NodeType.NODE);
	node193.putChild("*", node194);
	
	TreeNode node195;
	node195 = new TreeNode();
	node195.setNodeType(TreeNode.NodeType.CHR);
	node194.putChild("NAP-ID", node195);
	
	TreeNode node196;
	node196 = new TreeNode();
	node196.setNodeType(TreeNode.NodeType.CHR);
	node194.putChild("BS-ID", node196);
	
	
	TreeNode node197;
	node197 = new TreeNode();
	node197.setNodeType(TreeNode.NodeType.NODE);
	node174.putChild("WLAN_Location", node197);
	
	TreeNode node198;
	node198 = new TreeNode();
	node198.setNodeType(TreeNode.NodeType.NODE);
	node197.putChild("*", node198);
	
	TreeNode node199;
	node199 = new TreeNode();
	node199.setNodeType(TreeNode.NodeType.CHR);
	node198.putChild("HESSID", node199);
	
	TreeNode node200;
	node200 = new TreeNode();
	node200.setNodeType(TreeNode.NodeType.CHR);
	node198.putChild("SSID", node200);
	
	TreeNode node201;
	node201 =new TreeNode();
	node201.setNodeType(TreeNode.NodeType.CHR);
	node198.putChild("BSSID", node201);
	
	TreeNode node202;
	node202 = new TreeNode();
	node202.setNodeType(TreeNode.NodeType.NODE);
	node174.putChild("Geo_Location", node202);
	
	TreeNode node203;
	node203 = new TreeNode();
	node203.setNodeType(TreeNode.NodeType.NODE);
	node202.putChild("Circular", node203);
	
	TreeNode node204;
	node204 = new TreeNode();
	node204.setNodeType(TreeNode.NodeType.NODE);
	node203.putChild("*", node204);
	
	TreeNode node205;
	node205 = new TreeNode();
	node205.setNodeType(TreeNode.NodeType.BIN);
	node204.putChild("AnchorLatitude", node205);
	
	TreeNode node206;
	node206 = new TreeNode();
	node206.setNodeType(TreeNode.NodeType.BIN);
	node204.putChild("AnchorLongitude", node206);
	
	TreeNode node207;
	node207 = new TreeNode();
	node207.setNodeType(TreeNode.NodeType.INT);
	node204.putChild("Radius", node207);
	
	TreeNode node208;
	node208 = new TreeNode();
	node208.setNodeType(TreeNode.NodeType.NODE);
	// TimeOfDay attaches to node172, the service-based criteria entry, and declares the usual four
	// CHR leaves.
	node172.putChild("TimeOfDay", node208);
	
	TreeNode node209;
	node209 = new TreeNode();
	node209.setNodeType(TreeNode.NodeType.NODE);
	node208.putChild("*", node209);
	
	TreeNode node210;
	node210 = new TreeNode();
	node210.setNodeType(TreeNode.NodeType.CHR);
	node209.putChild("TimeStart", node210);
	
	TreeNode node211;
	node211 = new TreeNode();
	node211.setNodeType(TreeNode.NodeType.CHR);
	node209.putChild("TimeStop", node211);
	
	TreeNode node212;
	node212 = new TreeNode();
	node212.setNodeType(TreeNode.NodeType.CHR);
	node209.putChild("DateStart", node212);
	
	TreeNode node213;
	node213 = new TreeNode();
	node213.setNodeType(TreeNode.NodeType.CHR);
	node209.putChild("DateStop", node213);
	
	TreeNode node214;
	node214 = new TreeNode();
	node214.setNodeType(TreeNode.NodeType.NODE);
	// RoutingRule attaches to node169, the service-based entry, with the same four access leaves
	// as the other routing rules.
	node169.putChild("RoutingRule", node214);
	
	TreeNode node215;
	node215 = new TreeNode();
	node215.setNodeType(TreeNode.NodeType.NODE);
	node214.putChild("*", node215);
	
	TreeNode node216;
	node216 = new TreeNode();
	node216.setNodeType(TreeNode.NodeType.INT);
	node215.putChild("AccessTechnology", node216);
	
	TreeNode node217;
	node217 = new TreeNode();
	node217.setNodeType(TreeNode.NodeType.CHR);
	node215.putChild("AccessId", node217);
	
	TreeNode node218;
	node218 = new TreeNode();
	node218.setNodeType(TreeNode.NodeType.CHR);
	node215.putChild("SecondaryAccessId", node218);
	
	TreeNode node219;
	node219 = new TreeNode();
	node219.setNodeType(TreeNode.NodeType.INT);
	node215.putChild("AccessNetworkPriority", node219);
	
	
	TreeNode node220;
	node220 = new TreeNode();
	node220.setNodeType(TreeNode.NodeType.INT);
	node169.putChild("RulePriority", node220);
	
	
	TreeNode node221;
	node221 = new TreeNode();
	node221.setNodeType(TreeNode.NodeType.NODE);
	// ForNonSeamlessOffload rebuilds the ForFlowBased layout under new nodes: IPFlow with App-ID,
	// RoutingCriteria, RoutingRule and RulePriority, using the same names, nesting and leaf types
	// throughout.
	node95.putChild("ForNonSeamlessOffload", node221);
	
	TreeNode node222;
	node222 = new TreeNode();
	node222.setNodeType(TreeNode.NodeType.NODE);
	node221.putChild("*", node222);
	
	TreeNode node223;
	node223	= new TreeNode();
	node223.setNodeType(TreeNode.NodeType.NODE);
	node222.putChild("IPFlow", node223);

	TreeNode node224;
	node224 = new TreeNode();
	node224.setNodeType(TreeNode.NodeType.NODE);
	node223.putChild("*", node224);
	
	TreeNode node225;
	node225 = new TreeNode();
	node225.setNodeType(TreeNode.NodeType.NODE);
	node224.putChild("App-ID", node225);
	
	TreeNode node226;
	node226 = new TreeNode();
	node226.setNodeType(TreeNode.NodeType.NODE);
	node225.putChild("*", node226);	
	
	TreeNode node227;
	node227 = new TreeNode();
	node227.setNodeType(TreeNode.NodeType.CHR);
	node226.putChild("OSId", node227);
	
	TreeNode node228;
	node228 = new TreeNode();
	node228.setNodeType(TreeNode.NodeType.NODE);
	node226.putChild("OSApps", node228);
	
	TreeNode node229;
	node229 = new TreeNode();
	node229.setNodeType(TreeNode.NodeType.NODE);
	node228.putChild("*", node229);
	
	TreeNode node230;
	node230 = new TreeNode();
	node230.setNodeType(TreeNode.NodeType.CHR);
	node229.putChild("OSAppId", node230);
	
	TreeNode node231;
	node231 = new TreeNode();
	node231.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("AddressType", node231);
	
	TreeNode node232;
	node232 = new TreeNode();
	node232.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("StartSourceIPAddress", node232);
	
	TreeNode node233;
	node233 = new TreeNode();
	node233.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("EndSourceIPAddress", node233);
	
	TreeNode node234;
	node234 = new TreeNode();
	node234.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("StartDestIPAddress", node234);
	
	TreeNode node235;
	node235 = new TreeNode();
	node235.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("EndDestIPAddress", node235);
	
	TreeNode node236;
	node236 = new TreeNode();
	node236.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("ProtocolType", node236);
	
	
	TreeNode node237;
	node237 = new TreeNode();
	node237.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("StartSourcePortNumber", node237);
	
	TreeNode node238;
	node238 = new TreeNode();
	node238.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("EndSourcePortNumber", node238);
	
	TreeNode node239;
	node239 = new TreeNode();
	node239.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("StartDestPortNumber", node239);
	
	TreeNode node240;
	node240 = new TreeNode();
	node240.setNodeType(TreeNode.NodeType.CHR);
	node224.putChild("EndDestPortNumber", node240);
	
	TreeNode node241;
	node241 = new TreeNode();
	node241.setNodeType(TreeNode.NodeType.BIN);
	node224.putChild("QoS", node241);
	
	TreeNode node242;
	node242 = new TreeNode();
	node242.setNodeType(TreeNode.NodeType.CHR);
	// DomainName ends the offload IPFlow entry. As in the flow-based copy, QoS just before it is
	// the only BIN leaf of the entry.
	node224.putChild("DomainName", node242);	
	
	TreeNode node243;
	node243 = new TreeNode();
	node243.setNodeType(TreeNode.NodeType.NODE);
	node222.putChild("RoutingCriteria", node243);
	
	TreeNode node244;
	node244 = new TreeNode();
	node244.setNodeType(TreeNode.NodeType.NODE);
	node243.putChild("*", node244);
	
	TreeNode node245;
	node245 = new TreeNode();
	node245.setNodeType(TreeNode.NodeType.NODE);
	node244.putChild("ValidityArea", node245);
	
	TreeNode node246;
	node246 = new TreeNode();
	node246.setNodeType(TreeNode.NodeType.NODE);
	node245.putChild("3GPP_Location", node246);
	
	TreeNode node247;
	node247 = new TreeNode();
	node247.setNodeType(TreeNode.NodeType.NODE);
	node246.putChild("*", node247);
	
	TreeNode node248;
	node248 = new TreeNode();
	node248.setNodeType(TreeNode.NodeType.CHR);
	node247.putChild("PLMN", node248);
	
	TreeNode node249;
	node249 = new TreeNode();
	node249.setNodeType(TreeNode.NodeType.CHR);
	node247.putChild("TAC", node249);
	
	TreeNode node250;
	node250 = new TreeNode();
	node250.setNodeType(TreeNode.NodeType.CHR);
	node247.putChild("LAC", node250);
	
	TreeNode node251;
	node251 = new TreeNode();
	node251.setNodeType(TreeNode.NodeType.BIN);
	node247.putChild("GERAN_CI", node251);
	
	TreeNode node252;
	node252 = new TreeNode();
	node252.setNodeType(TreeNode.NodeType.BIN);
	node247.putChild("UTRAN_CI", node252);
	
	TreeNode node253;
	node253 = new TreeNode();
	node253.setNodeType(TreeNode.NodeType.BIN);
	node247.putChild("EUTRA_CI", node253);
	
	TreeNode node254;
	node254 = new TreeNode();
	node254.setNodeType(TreeNode.NodeType.NODE);
	node245.putChild("3GPP2_Location", node254);
	
	TreeNode node255;
	node255 = new TreeNode();
	node255.setNodeType(TreeNode.NodeType.NODE);
	node254.putChild("1x", node255);
	
	TreeNode node256;
	node256 = new TreeNode();
	node256.setNodeType(TreeNode.NodeType.NODE);
	node255.putChild("*", node256);
	
	TreeNode node257;
	node257 = new TreeNode();
	node257.setNodeType(TreeNode.NodeType.CHR);
	node256.putChild("SID", node257);
	
	TreeNode node258;
	node258 = new TreeNode();
	node258.setNodeType(TreeNode.NodeType.CHR);
	node256.putChild("NID", node258);
	
	TreeNode node259;
	node259 = new TreeNode();
	node259.setNodeType(TreeNode.NodeType.CHR);
	node256.putChild("Base_ID", node259);
	
	
	TreeNode node260;
	node260 = new TreeNode();
	node260.setNodeType(TreeNode.NodeType.NODE);
	node254.putChild("HRPD", node260);
	
	TreeNode node261;
	node261 = new TreeNode();
	node261.setNodeType(TreeNode.NodeType.NODE);
	node260.putChild("*", node261);
	
	TreeNode node262;
	node262 = new TreeNode();
	node262.setNodeType(TreeNode.NodeType.BIN);
	node261.putChild("Sector_ID", node262);
	
	TreeNode node263;
	node263 = new TreeNode();
	node263.setNodeType(TreeNode.NodeType.BIN);
	node261.putChild("Netmask", node263);
	
	
	TreeNode node264;
	node264 = new TreeNode();
	node264.setNodeType(TreeNode.NodeType.NODE);
	node245.putChild("WiMAX_Location", node264);
	
	TreeNode node265;
	node265 = new TreeNode();
	node265.setNodeType(TreeNode.NodeType.NODE);
	node264.putChild("*", node265);
	
	TreeNode node266;
	node266 = new TreeNode();
	node266.setNodeType(TreeNode.NodeType.CHR);
	node265.putChild("NAP-ID", node266);
	
	TreeNode node267;
	node267 = new TreeNode();
	node267.setNodeType(TreeNode.NodeType.CHR);
	node265.putChild("BS-ID", node267);
	
	
	TreeNode node268;
	node268 = new TreeNode();
	node268.setNodeType(TreeNode.NodeType.NODE);
	node245.putChild("WLAN_Location", node268);
	
	TreeNode node269;
	node269 = new TreeNode();
	node269.setNodeType(TreeNode.NodeType.NODE);
	node268.putChild("*", node269);
	
	TreeNode node270;
	node270 = new TreeNode();
	node270.setNodeType(TreeNode.NodeType.CHR);
	node269.putChild("HESSID", node270);
	
	TreeNode node271;
	node271 = new TreeNode();
	node271.setNodeType(TreeNode.NodeType.CHR);
	node269.putChild("SSID", node271);
	
	TreeNode node272;
	node272 =new TreeNode();
	node272.setNodeType(TreeNode.NodeType.CHR);
	node269.putChild("BSSID", node272);
	
	TreeNode node273;
	node273 = new TreeNode();
	node273.setNodeType(TreeNode.NodeType.NODE);
	node245.putChild("Geo_Location", node273);
	
	TreeNode node274;
	node274 = new TreeNode();
	node274.setNodeType(TreeNode.NodeType.NODE);
	node273.putChild("Circular", node274);
	
	TreeNode node275;
	node275 = new TreeNode();
	node275.setNodeType(TreeNode.NodeType.NODE);
	node274.putChild("*", node275);
	
	TreeNode node276;
	node276 = new TreeNode();
	node276.setNodeType(TreeNode.NodeType.BIN);
	node275.putChild("AnchorLatitude", node276);
	
	TreeNode node277;
	node277 = new TreeNode();
	node277.setNodeType(TreeNode.NodeType.BIN);
	node275.putChild("AnchorLongitude", node277);
	
	TreeNode node278;
	node278 = new TreeNode();
	node278.setNodeType(TreeNode.NodeType.INT);
	node275.putChild("Radius", node278);


	TreeNode node279;
	node279 = new TreeNode();
	node279.setNodeType(TreeNode.NodeType.NODE);
	node244.putChild("TimeOfDay", node279);
	
	TreeNode node280;
	node280 = new TreeNode();
	node280.setNodeType(TreeNode.NodeType.NODE);
	node279.putChild("*", node280);
	
	TreeNode node281;
	node281 = new TreeNode();
	node281.setNodeType(TreeNode.NodeType.CHR);
	node280.putChild("TimeStart", node281);
	
	TreeNode node282;
	node282 = new TreeNode();
	node282.setNodeType(TreeNode.NodeType.CHR);
	node280.putChild("TimeStop", node282);
	
	TreeNode node283;
	node283 = new TreeNode();
	node283.setNodeType(TreeNode.NodeType.CHR);
	node280.putChild("DateStart", node283);
	
	TreeNode node284;
	node284 = new TreeNode();
	node284.setNodeType(TreeNode.NodeType.CHR);
	node280.putChild("DateStop", node284);
	
	TreeNode node285;
	node285 = new TreeNode();
	node285.setNodeType(TreeNode.NodeType.CHR);
	node244.putChild("APN", node285);
	
	TreeNode node286;
	node286 = new TreeNode();
	node286.setNodeType(TreeNode.NodeType.NODE);
	node222.putChild("RoutingRule", node286);
	
	TreeNode node287;
	node287 = new TreeNode();
	node287.setNodeType(TreeNode.NodeType.NODE);
	node286.putChild("*", node287);
	
	TreeNode node288;
	node288 = new TreeNode();
	node288.setNodeType(TreeNode.NodeType.INT);
	node287.putChild("AccessTechnology", node288);
	
	TreeNode node289;
	node289 = new TreeNode();
	node289.setNodeType(TreeNode.NodeType.CHR);
	node287.putChild("AccessId", node289);
	
	TreeNode node290;
	node290 = new TreeNode();
	node290.setNodeType(TreeNode.NodeType.CHR);
	node287.putChild("SecondaryAccessId", node290);
	
	TreeNode node291;
	node291 = new TreeNode();
	node291.setNodeType(TreeNode.NodeType.INT);
	node287.putChild("AccessNetworkPriority", node291);
	
	
	TreeNode node292;
	node292 = new TreeNode();
	node292.setNodeType(TreeNode.NodeType.INT);
	// RulePriority attaches to node222, the offload entry, as the INT priority for that whole
	// rule.
	node222.putChild("RulePriority", node292);
	
	TreeNode node293;
	node293 = new TreeNode();
	node293.setNodeType(TreeNode.NodeType.BOOL);
	// After the three branches, the blocks return to node95, the ISRP entry. Roaming is BOOL, PLMN
	// is CHR, and UpdatePolicy after them is BOOL, matching the types of the same three leaves on
	// a policy entry.
	node95.putChild("Roaming", node293);
	
	TreeNode node294;
	node294 = new TreeNode();
	node294.setNodeType(TreeNode.NodeType.CHR);
	node95.putChild("PLMN", node294);
	
	
	TreeNode node295;
	node295 = new TreeNode();
	node295.setNodeType(TreeNode.NodeType.BOOL);
	node95.putChild("UpdatePolicy", node295);
	
	
	TreeNode node296;
	node296 = new TreeNode();
	node296.setNodeType(TreeNode.NodeType.NODE);
	// UE_Profile mixes a plain leaf with a list. DevCapability is a CHR leaf directly on it, while
	// its "*" child holds an OSId CHR leaf, so here "*" is not the only child of its parent.
	node1.putChild("UE_Profile", node296);
	
	TreeNode node297;
	node297 = new TreeNode();
	node297.setNodeType(TreeNode.NodeType.CHR);
	node296.putChild("DevCapability", node297);
	
	
	TreeNode node298;
	node298 = new TreeNode();
	node298.setNodeType(TreeNode.NodeType.NODE);
	node296.putChild("*", node298);
	
	TreeNode node299;
	node299 = new TreeNode();
	node299.setNodeType(TreeNode.NodeType.CHR);
	node298.putChild("OSId", node299);
	
	/*
	 * Extension tree for proprietary data
	 */
	TreeNode node300;
	node300 = new TreeNode();
	node300.setNodeType(TreeNode.NodeType.NODE);
	// Ext has one named child, and all the extension subtrees hang from it: RuleEventStatistics,
	// Configuration, PolicyExt, ConnMOExt and ConnectivityCheckURL.
	node1.putChild("Ext", node300);

	TreeNode node301;
	node301 = new TreeNode();
	node301.setNodeType(TreeNode.NodeType.NODE);
	node300.putChild("Selvavik", node301);

	TreeNode node302;
	node302 = new TreeNode();
	node302.setNodeType(TreeNode.NodeType.NODE);
	// RuleEventStatistics is a list whose entries, node303, each record one event. An entry
	// carries identifiers, start and end times, WLAN and 3GPP radio context, measured averages,
	// failure counters, byte counters and event classification leaves.
	node301.putChild("RuleEventStatistics", node302);

	TreeNode node303;
	node303 = new TreeNode();
	node303.setNodeType(TreeNode.NodeType.NODE);
	node302.putChild("*", node303);

	TreeNode node304;
	node304 = new TreeNode();
	node304.setNodeType(TreeNode.NodeType.NODE);
	// ApplicationUsage is a list nested in an event entry. Each application entry holds an AppOSid
	// CHR leaf and four INT byte counters split by WLAN or 3GPP and by uplink or downlink.
	node303.putChild("ApplicationUsage", node304);

	TreeNode node305;
	node305 = new TreeNode();
	node305.setNodeType(TreeNode.NodeType.NODE);
	node304.putChild("*", node305);

	TreeNode node306;
	node306 = new TreeNode();
	node306.setNodeType(TreeNode.NodeType.CHR);
	node305.putChild("AppOSid", node306);

	TreeNode node307;
	node307 = new TreeNode();
	node307.setNodeType(TreeNode.NodeType.INT);
	node305.putChild("WLAN_Bytes_Uplink", node307);

	TreeNode node308;
	node308 = new TreeNode();
	node308.setNodeType(TreeNode.NodeType.INT);
	node305.putChild("WLAN_Bytes_Downlink", node308);

	TreeNode node309;
	node309 = new TreeNode();
	node309.setNodeType(TreeNode.NodeType.INT);
	node305.putChild("3GPP_Bytes_Uplink", node309);

	TreeNode node310;
	node310 = new TreeNode();
	node310.setNodeType(TreeNode.NodeType.INT);
	node305.putChild("3GPP_Bytes_Downlink", node310);

	TreeNode node311;
	node311 = new TreeNode();
	node311.setNodeType(TreeNode.NodeType.CHR);
	// RuleID is CHR, while StartTime and EndTime are INT, unlike the CHR time leaves of the
	// TimeOfDay lists elsewhere in ANDSF.
	node303.putChild("RuleID", node311);

	TreeNode node312;
	node312 = new TreeNode();
	node312.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("StartTime", node312);

	TreeNode node313;
	node313 = new TreeNode();
	node313.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("EndTime", node313);

	TreeNode node314;
	node314 = new TreeNode();
	node314.setNodeType(TreeNode.NodeType.CHR);
	node303.putChild("SSID", node314);

	TreeNode node315;
	node315 = new TreeNode();
	node315.setNodeType(TreeNode.NodeType.CHR);
	node303.putChild("BSSID", node315);

	TreeNode node316;
	node316 = new TreeNode();
	node316.setNodeType(TreeNode.NodeType.NODE);
	// WLAN_GeoLocation is a plain NODE without a "*", so an event has one location. Latitude and
	// Longitude are BIN, as AnchorLatitude and AnchorLongitude are, and Radius is INT.
	node303.putChild("WLAN_GeoLocation", node316);

	TreeNode node317;
	node317 = new TreeNode();
	node317.setNodeType(TreeNode.NodeType.BIN);
	node316.putChild("Latitude", node317);

	TreeNode node318;
	node318 = new TreeNode();
	node318.setNodeType(TreeNode.NodeType.BIN);
	node316.putChild("Longitude", node318);

	TreeNode node319;
	node319 = new TreeNode();
	node319.setNodeType(TreeNode.NodeType.INT);
	node316.putChild("Radius", node319);

	TreeNode node320;
	node320 = new TreeNode();
	node320.setNodeType(TreeNode.NodeType.INT);
	// The six WLAN average leaves, from link speed through QoE, are all INT.
	node303.putChild("WLAN_Avg_LinkSpeed", node320);

	TreeNode node321;
	node321 = new TreeNode();
	node321.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Avg_Delay", node321);

	TreeNode node322;
	node322 = new TreeNode();
	node322.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Avg_RSSI", node322);

	TreeNode node323;
	node323 = new TreeNode();
	node323.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Avg_Loss", node323);

	TreeNode node324;
	node324 = new TreeNode();
	node324.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Avg_Jitter", node324);

	TreeNode node325;
	node325 = new TreeNode();
	node325.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Avg_QoE", node325);

	TreeNode node326;
	node326 = new TreeNode();
	node326.setNodeType(TreeNode.NodeType.INT);
	// Four failure counters, two for WLAN and two for WISPR, are all INT.
	node303.putChild("WLAN_Conn_Failure", node326);

	TreeNode node327;
	node327 = new TreeNode();
	node327.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Auth_Failure", node327);

	TreeNode node328;
	node328 = new TreeNode();
	node328.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WISPR_Auth_Failure", node328);

	TreeNode node329;
	node329 = new TreeNode();
	node329.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WISPR_Conn_Failure", node329);

	TreeNode node330;
	node330 = new TreeNode();
	node330.setNodeType(TreeNode.NodeType.CHR);
	// 3GPP_RAT_Type is CHR. The cell identifiers and area codes after it keep the same types as in
	// 3GPP location entries, BIN cell identifiers and CHR PLMN, TAC and LAC, but they sit directly
	// on the event entry instead of under a 3GPP_Location list.
	node303.putChild("3GPP_RAT_Type", node330);

	TreeNode node331;
	node331 = new TreeNode();
	node331.setNodeType(TreeNode.NodeType.BIN);
	node303.putChild("GERAN_CI", node331);

	TreeNode node332;
	node332 = new TreeNode();
	node332.setNodeType(TreeNode.NodeType.BIN);
	node303.putChild("UTRAN_CI", node332);

	TreeNode node333;
	node333 = new TreeNode();
	node333.setNodeType(TreeNode.NodeType.BIN);
	node303.putChild("EUTRA_CI", node333);

	TreeNode node334;
	node334 = new TreeNode();
	node334.setNodeType(TreeNode.NodeType.CHR);
	node303.putChild("PLMN", node334);

	TreeNode node335;
	node335 = new TreeNode();
	node335.setNodeType(TreeNode.NodeType.CHR);
	node303.putChild("TAC", node335);

	TreeNode node336;
	node336 = new TreeNode();
	node336.setNodeType(TreeNode.NodeType.CHR);
	node303.putChild("LAC", node336);

	TreeNode node337;
	node337 = new TreeNode();
	node337.setNodeType(TreeNode.NodeType.INT);
	// Three signal measurements, one in ASU and two in dBm, all INT.
	node303.putChild("3GPP_SignalStrength_ASU", node337);

	TreeNode node338;
	node338 = new TreeNode();
	node338.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("3GPP_SignalStrength_dBm", node338);

	TreeNode node339;
	node339 = new TreeNode();
	node339.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("3GPP_SiNR_dBm", node339);

	TreeNode node340;
	node340 = new TreeNode();
	node340.setNodeType(TreeNode.NodeType.INT);
	// These four byte counters have the same names as those in an ApplicationUsage entry but hang
	// from node303, so they are distinct nodes. A path to one of them skips the ApplicationUsage
	// and "*" steps that the per-application counters need.
	node303.putChild("WLAN_Bytes_Uplink", node340);

	TreeNode node341;
	node341 = new TreeNode();
	node341.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("WLAN_Bytes_Downlink", node341);

	TreeNode node342;
	node342 = new TreeNode();
	node342.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("3GPP_Bytes_Uplink", node342);

	TreeNode node343;
	node343 = new TreeNode();
	node343.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("3GPP_Bytes_Downlink", node343);

	TreeNode node344;
	node344 = new TreeNode();
	node344.setNodeType(TreeNode.NodeType.INT);
	// EventType, PortalType and AuthType close the event entry, all typed INT.
	node303.putChild("EventType", node344);

	TreeNode node345;
	node345 = new TreeNode();
	node345.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("PortalType", node345);

	TreeNode node346;
	node346 = new TreeNode();
	node346.setNodeType(TreeNode.NodeType.INT);
	node303.putChild("AuthType", node346);

	TreeNode node347;
	node347 = new TreeNode();
	node347.setNodeType(TreeNode.NodeType.NODE);
	// Configuration has no "*", so it declares a single set of seven INT settings. For example,
	// UpdateInterval is reached by ANDSF, Ext, the child under Ext, Configuration, UpdateInterval,
	// five edges from the root.
	node301.putChild("Configuration", node347);

	TreeNode node348;
	node348 = new TreeNode();
	node348.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("BlacklistPeriod", node348);

	TreeNode node349;
	node349 = new TreeNode();
	node349.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("BlacklistQoETooLowPeriod", node349);

	TreeNode node350;
	node350 = new TreeNode();
	node350.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("QoECheckInterval", node350);

	TreeNode node351;
	node351 = new TreeNode();
	node351.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("ReconnectionTimeout", node351);

	TreeNode node352;
	node352 = new TreeNode();
	node352.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("UpdateInterval", node352);

	TreeNode node353;
	node353 = new TreeNode();
	node353.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("StatsStoreInterval", node353);

	TreeNode node354;
	node354 = new TreeNode();
	node354.setNodeType(TreeNode.NodeType.INT);
	node347.putChild("MaxUpdateInterval", node354);

	TreeNode node355;
	node355 = new TreeNode();
	node355.setNodeType(TreeNode.NodeType.NODE);
	// PolicyExt is a list whose entry has two groups. WLANConnect holds RSSI and LagTime, and
	// WLANDisconnect holds RSSI, QoE and LagTime, all INT. RSSI and LagTime appear under both
	// groups as separate nodes.
	node301.putChild("PolicyExt", node355);

	TreeNode node356;
	node356 = new TreeNode();
	node356.setNodeType(TreeNode.NodeType.NODE);
	node355.putChild("*", node356);

	TreeNode node357;
	node357 = new TreeNode();
	node357.setNodeType(TreeNode.NodeType.NODE);
	node356.putChild("WLANConnect", node357);

	TreeNode node358;
	node358 = new TreeNode();
	node358.setNodeType(TreeNode.NodeType.INT);
	node357.putChild("RSSI", node358);

	TreeNode node359;
	node359 = new TreeNode();
	node359.setNodeType(TreeNode.NodeType.INT);
	node357.putChild("LagTime", node359);

	TreeNode node360;
	node360 = new TreeNode();
	node360.setNodeType(TreeNode.NodeType.NODE);
	node356.putChild("WLANDisconnect", node360);

	TreeNode node361;
	node361 = new TreeNode();
	node361.setNodeType(TreeNode.NodeType.INT);
	node360.putChild("RSSI", node361);

	TreeNode node362;
	node362 = new TreeNode();
	node362.setNodeType(TreeNode.NodeType.INT);
	node360.putChild("QoE", node362);

	TreeNode node363;
	node363 = new TreeNode();
	node363.setNodeType(TreeNode.NodeType.INT);
	node360.putChild("LagTime", node363);

	TreeNode node364;
	node364 = new TreeNode();
	node364.setNodeType(TreeNode.NodeType.NODE);
	// ConnMOExt is a list whose entry holds a CaptivePortal group with Technology as INT and
	// Realm, Username, Password and ActivationUrl as CHR.
	node301.putChild("ConnMOExt", node364);

	TreeNode node365;
	node365 = new TreeNode();
	node365.setNodeType(TreeNode.NodeType.NODE);
	node364.putChild("*", node365);

	TreeNode node366;
	node366 = new TreeNode();
	node366.setNodeType(TreeNode.NodeType.NODE);
	node365.putChild("CaptivePortal", node366);

	TreeNode node367;
	node367 = new TreeNode();
	node367.setNodeType(TreeNode.NodeType.INT);
	node366.putChild("Technology", node367);

	TreeNode node368;
	node368 = new TreeNode();
	node368.setNodeType(TreeNode.NodeType.CHR);
	node366.putChild("Realm", node368);

	TreeNode node369;
	node369 = new TreeNode();
	node369.setNodeType(TreeNode.NodeType.CHR);
	node366.putChild("Username", node369);

	TreeNode node370;
	node370 = new TreeNode();
	node370.setNodeType(TreeNode.NodeType.CHR);
	node366.putChild("Password", node370);

	TreeNode node371;
	node371 = new TreeNode();
	node371.setNodeType(TreeNode.NodeType.CHR);
	node366.putChild("ActivationUrl", node371);

	TreeNode node372;
	node372 = new TreeNode();
	node372.setNodeType(TreeNode.NodeType.NODE);
	// ConnectivityCheckURL is a list whose entries each hold one URL CHR leaf.
	node301.putChild("ConnectivityCheckURL", node372);

	TreeNode node373;
	node373 = new TreeNode();
	node373.setNodeType(TreeNode.NodeType.NODE);
	node372.putChild("*", node373);

	TreeNode node374;
	node374 = new TreeNode();
	node374.setNodeType(TreeNode.NodeType.CHR);
	node373.putChild("URL", node374);
	
	
	TreeNode node375;
	node375 = new TreeNode();
	node375.setNodeType(TreeNode.NodeType.NODE);
	// UE_Location attaches to node1 after the Ext subtree. It reuses four location kinds but has
	// no "*" of its own: the kinds sit directly under UE_Location, together with a variant
	// Geo_Location and an RPLMN leaf.
	node1.putChild("UE_Location", node375);
	
	TreeNode node376;
	node376 = new TreeNode();
	node376.setNodeType(TreeNode.NodeType.NODE);
	node375.putChild("3GPP_Location", node376);
	
	TreeNode node377;
	node377 = new TreeNode();
	node377.setNodeType(TreeNode.NodeType.NODE);
	node376.putChild("*", node377);
	
	TreeNode node378;
	node378 = new TreeNode();
	node378.setNodeType(TreeNode.NodeType.CHR);
	node377.putChild("PLMN", node378);
	
	TreeNode node379;
	node379 = new TreeNode();
	node379.setNodeType(TreeNode.NodeType.CHR);
	node377.putChild("TAC", node379);
	
	TreeNode node380;
	node380 = new TreeNode();
	node380.setNodeType(TreeNode.NodeType.CHR);
	node377.putChild("LAC", node380);
	
	TreeNode node381;
	node381 = new TreeNode();
	node381.setNodeType(TreeNode.NodeType.BIN);
	node377.putChild("GERAN_CI", node381);
	
	TreeNode node382;
	node382 = new TreeNode();
	node382.setNodeType(TreeNode.NodeType.BIN);
	node377.putChild("UTRAN_CI", node382);
	
	TreeNode node383;
	node383 = new TreeNode();
	node383.setNodeType(TreeNode.NodeType.BIN);
	node377.putChild("EUTRA_CI", node383);
	
	TreeNode node384;
	node384 = new TreeNode();
	node384.setNodeType(TreeNode.NodeType.NODE);
	node375.putChild("3GPP2_Location", node384);
	
	TreeNode node385;
	node385 = new TreeNode();
	node385.setNodeType(TreeNode.NodeType.NODE);
	node384.putChild("1x", node385);
	
	TreeNode node386;
	node386 = new TreeNode();
	node386.setNodeType(TreeNode.NodeType.NODE);
	node385.putChild("*", node386);
	
	TreeNode node387;
	node387 = new TreeNode();
	node387.setNodeType(TreeNode.NodeType.CHR);
	node386.putChild("SID", node387);
	
	TreeNode node388;
	node388 = new TreeNode();
	node388.setNodeType(TreeNode.NodeType.CHR);
	node386.putChild("NID", node388);
	
	TreeNode node389;
	node389 = new TreeNode();
	node389.setNodeType(TreeNode.NodeType.CHR);
	node386.putChild("Base_ID", node389);
	
	
	TreeNode node390;
	node390 = new TreeNode();
	node390.setNodeType(TreeNode.NodeType.NODE);
	node384.putChild("HRPD", node390);
	
	TreeNode node391;
	node391 = new TreeNode();
	node391.setNodeType(TreeNode.NodeType.NODE);
	node390.putChild("*", node391);
	
	TreeNode node392;
	node392 = new TreeNode();
	node392.setNodeType(TreeNode.NodeType.BIN);
	node391.putChild("Sector_ID", node392);
	
	TreeNode node393;
	node393 = new TreeNode();
	node393.setNodeType(TreeNode.NodeType.BIN);
	node391.putChild("Netmask", node393);
	
	
	TreeNode node394;
	node394 = new TreeNode();
	node394.setNodeType(TreeNode.NodeType.NODE);
	node375.putChild("WiMAX_Location", node394);
	
	TreeNode node395;
	node395 = new TreeNode();
	node395.setNodeType(TreeNode.NodeType.NODE);
	node394.putChild("*", node395);
	
	TreeNode node396;
	node396 = new TreeNode();
	node396.setNodeType(TreeNode.NodeType.CHR);
	node395.putChild("NAP-ID", node396);
	
	TreeNode node397;
	node397 = new TreeNode();
	node397.setNodeType(TreeNode.NodeType.CHR);
	node395.putChild("BS-ID", node397);
	
	
	TreeNode node398;
	node398 = new TreeNode();
	node398.setNodeType(TreeNode.NodeType.NODE);
	node375.putChild("WLAN_Location", node398);
	
	TreeNode node399;
	node399 = new TreeNode();
	node399.setNodeType(TreeNode.NodeType.NODE);
	node398.putChild("*", node399);
	
	TreeNode node400;
	node400 = new TreeNode();
	node400.setNodeType(TreeNode.NodeType.CHR);
	node399.putChild("HESSID", node400);
	
	TreeNode node401;
	node401 = new TreeNode();
	node401.setNodeType(TreeNode.NodeType.CHR);
	node399.putChild("SSID", node401);
	
	TreeNode node402;
	node402 =new TreeNode();
	node402.setNodeType(TreeNode.NodeType.CHR);
	node399.putChild("BSSID", node402);
	
	TreeNode node403;
	node403 = new TreeNode();
	node403.setNodeType(TreeNode.NodeType.NODE);
	// This Geo_Location has no Circular list and no "*". Latitude and Longitude BIN leaves hang
	// straight from it and there is no Radius, unlike the Geo_Location blocks under ValidityArea
	// and AccessNetworkArea.
	node375.putChild("Geo_Location", node403);
	
	TreeNode node404;
	node404 = new TreeNode();
	node404.setNodeType(TreeNode.NodeType.BIN);
	node403.putChild("Latitude", node404);
	
	TreeNode node405;
	node405 = new TreeNode();
	node405.setNodeType(TreeNode.NodeType.BIN);
	node403.putChild("Longitude", node405);
	
	TreeNode node406;
	node406 = new TreeNode();
	node406.setNodeType(TreeNode.NodeType.CHR);
	// RPLMN is the last CHR leaf of UE_Location. After it the remaining blocks attach to the root
	// or below ConnMO and ConnMO_EAP, and node1 gets no more children.
	node375.putChild("RPLMN", node406);

	
	/**
	 * ConnMO Tree
	 */
	
	TreeNode node407;
	node407 = new TreeNode();
	node407.setNodeType(TreeNode.NodeType.NODE);
	// ConnMO is the second child of the root. Like Policy it is a list, and its entry, node408,
	// holds identity, address, IP, authentication, validity and bearer configuration.
	root.putChild("ConnMO", node407);
	
	TreeNode node408;
	node408 = new TreeNode();
	node408.setNodeType(TreeNode.NodeType.NODE);
	node407.putChild("*", node408);
	
	TreeNode node409;
	node409 = new TreeNode();
	node409.setNodeType(TreeNode.NodeType.CHR);
	// ID and Name are CHR leaves of the ConnMO entry.
	node408.putChild("ID", node409);
	
	TreeNode node410;
	node410 = new TreeNode();
	node410.setNodeType(TreeNode.NodeType.CHR);
	node408.putChild("Name", node410);
	
	//Access Point Configuration
	TreeNode node411;
	node411 = new TreeNode();
	node411.setNodeType(TreeNode.NodeType.CHR);
	// AddrType and Addr are CHR leaves placed directly on the ConnMO entry, not inside the IP
	// group created after them.
	node408.putChild("AddrType", node411);
	
	TreeNode node412;
	node412 = new TreeNode();
	node412.setNodeType(TreeNode.NodeType.CHR);
	node408.putChild("Addr", node412);
	
	TreeNode node413;
	node413 = new TreeNode();
	node413.setNodeType(TreeNode.NodeType.NODE);
	// IP is a grouping NODE with four children, IPv4, IPv6, MIPv4 and MIPv6, and no leaves of its
	// own.
	node408.putChild("IP", node413);
	
	//Network settings V4
	
	TreeNode node414;
	node414 = new TreeNode();
	node414.setNodeType(TreeNode.NodeType.NODE);
	node413.putChild("IPv4", node414);
	
	TreeNode node415;
	node415 = new TreeNode();
	node415.setNodeType(TreeNode.NodeType.BOOL);
	// In IPv4, AutoConfig and AutoDNS are BOOL, while IPAddr, NetMask and Gateway are CHR.
	node414.putChild("AutoConfig", node415);
	
	TreeNode node416;
	node416 = new TreeNode();
	node416.setNodeType(TreeNode.NodeType.CHR);
	node414.putChild("IPAddr", node416);
	
	TreeNode node417;
	node417 = new TreeNode();
	node417.setNodeType(TreeNode.NodeType.CHR);
	node414.putChild("NetMask", node417);
	
	TreeNode node418;
	node418 = new TreeNode();
	node418.setNodeType(TreeNode.NodeType.CHR);
	node414.putChild("Gateway", node418);
	
	TreeNode node419;
	node419 = new TreeNode();
	node419.setNodeType(TreeNode.NodeType.BOOL);
	node414.putChild("AutoDNS", node419);
	
	TreeNode node420;
	node420 = new TreeNode();
	node420.setNodeType(TreeNode.NodeType.NODE);
	// DNS holds two lists. Servers entries hold one Addr CHR leaf, and SearchList entries hold
	// Domain as CHR and Priority as INT.
	node414.putChild("DNS", node420);
	
	TreeNode node421;
	node421 = new TreeNode();
	node421.setNodeType(TreeNode.NodeType.NODE);
	node420.putChild("Servers", node421);
	
	TreeNode node422;
	node422 = new TreeNode();
	node422.setNodeType(TreeNode.NodeType.NODE);
	node421.putChild("*", node422);
	
	TreeNode node423;
	node423 = new TreeNode();
	node423.setNodeType(TreeNode.NodeType.CHR);
	node422.putChild("Addr", node423);
	
	TreeNode node424;
	node424 = new TreeNode();
	node424.setNodeType(TreeNode.NodeType.NODE);
	node420.putChild("SearchList", node424);
	
	TreeNode node425;
	node425 = new TreeNode();
	node425.setNodeType(TreeNode.NodeType.NODE);
	node424.putChild("*", node425);
	
	TreeNode node426;
	node426 = new TreeNode();
	node426.setNodeType(TreeNode.NodeType.CHR);
	node425.putChild("Domain", node426);
	
	TreeNode node427;
	node427 = new TreeNode();
	node427.setNodeType(TreeNode.NodeType.INT);
	node425.putChild("Priority", node427);
	
	//Network Settings IPv6
	
	TreeNode node428;
	node428 = new TreeNode();
	node428.setNodeType(TreeNode.NodeType.NODE);
	// IPv6 mirrors IPv4 except that NetMask CHR is replaced by PrefixLength INT; its DNS group has
	// the same two lists with the same leaf types.
	node413.putChild("IPv6", node428);
	
	TreeNode node429;
	node429 = new TreeNode();
	node429.setNodeType(TreeNode.NodeType.BOOL);
	node428.putChild("AutoConfig", node429);
	
	TreeNode node430;
	node430 = new TreeNode();
	node430.setNodeType(TreeNode.NodeType.CHR);
	node428.putChild("IPAddr", node430);
	
	TreeNode node431;
	node431 = new TreeNode();
	node431.setNodeType(TreeNode.NodeType.INT);
	node428.putChild("PrefixLength", node431);
	
	TreeNode node432;
	node432 = new TreeNode();
	node432.setNodeType(TreeNode.NodeType.CHR);
	node428.putChild("Gateway", node432);
	
	TreeNode node433;
	node433 = new TreeNode();
	node433.setNodeType(TreeNode.NodeType.BOOL);
	node428.putChild("AutoDNS", node433);
	
	TreeNode node434;
	node434 = new TreeNode();
	node434.setNodeType(TreeNode.NodeType.NODE);
	node428.putChild("DNS", node434);
	
	TreeNode node435;
	node435 = new TreeNode();
	node435.setNodeType(TreeNode.NodeType.NODE);
	node434.putChild("Servers", node435);
	
	TreeNode node436;
	node436 = new TreeNode();
	node436.setNodeType(TreeNode.NodeType.NODE);
	node435.putChild("*", node436);
	
	TreeNode node437;
	node437 = new TreeNode();
	node437.setNodeType(TreeNode.NodeType.CHR);
	node436.putChild("Addr", node437);
	
	TreeNode node438;
	node438 = new TreeNode();
	node438.setNodeType(TreeNode.NodeType.NODE);
	node434.putChild("SearchList", node438);
	
	TreeNode node439;
	node439 = new TreeNode();
	node439.setNodeType(TreeNode.NodeType.NODE);
	node438.putChild("*", node439);
	
	TreeNode node440;
	node440 = new TreeNode();
	node440.setNodeType(TreeNode.NodeType.CHR);
	node439.putChild("Domain", node440);
	
	TreeNode node441;
	node441 = new TreeNode();
	node441.setNodeType(TreeNode.NodeType.INT);
	node439.putChild("Priority", node441);
	
	//Mobile IPv4
	
	TreeNode node442;
	node442 = new TreeNode();
	node442.setNodeType(TreeNode.NodeType.NODE);
	// MIPv4 has three groups, SharedSecret, UserProfile and Protocol, none of which is a list
	// itself.
	node413.putChild("MIPv4", node442);
	
	TreeNode node443;
	node443 = new TreeNode();
	node443.setNodeType(TreeNode.NodeType.NODE);
	node442.putChild("SharedSecret", node443);
	
	TreeNode node444;
	node444 = new TreeNode();
	node444.setNodeType(TreeNode.NodeType.CHR);
	// SharedSecret holds an AAAKey CHR leaf and an NAI list whose entries declare Username and
	// Realm as CHR and UsePseudo as BOOL.
	node443.putChild("AAAKey", node444);
	
	TreeNode node445;
	node445 = new TreeNode();
	node445.setNodeType(TreeNode.NodeType.NODE);
	node443.putChild("NAI", node445);
	
	TreeNode node446;
	node446 = new TreeNode();
	node446.setNodeType(TreeNode.NodeType.NODE);
	node445.putChild("*", node446);
	
	TreeNode node447;
	node447 = new TreeNode();
	node447.setNodeType(TreeNode.NodeType.CHR);
	node446.putChild("Username", node447);
	
	TreeNode node448;
	node448 = new TreeNode();
	node448.setNodeType(TreeNode.NodeType.CHR);
	node446.putChild("Realm", node448);
	
	TreeNode node449;
	node449 = new TreeNode();
	node449.setNodeType(TreeNode.NodeType.BOOL);
	node446.putChild("UsePseudo", node449);
	
	TreeNode node450;
	node450 = new TreeNode();
	node450.setNodeType(TreeNode.NodeType.NODE);
	// UserProfile holds HomeAddr as CHR, an HA list with HAKey and HAAddr as CHR and HAPrefixLen
	// and HASpi as INT, and then AAASpi and HomePrefixLen as INT.
	node442.putChild("UserProfile", node450);
	
	TreeNode node451;
	node451 = new TreeNode();
	node451.setNodeType(TreeNode.NodeType.CHR);
	node450.putChild("HomeAddr", node451);
	
	TreeNode node452;
	node452 = new TreeNode();
	node452.setNodeType(TreeNode.NodeType.NODE);
	node450.putChild("HA", node452);
	
	TreeNode node453;
	node453 = new TreeNode();
	node453.setNodeType(TreeNode.NodeType.NODE);
	node452.putChild("*", node453);
	
	TreeNode node454;
	node454 = new TreeNode();
	node454.setNodeType(TreeNode.NodeType.CHR);
	node453.putChild("HAKey", node454);
	
	TreeNode node455;
	node455 = new TreeNode();
	node455.setNodeType(TreeNode.NodeType.CHR);
	node453.putChild("HAAddr", node455);
	
	TreeNode node456;
	node456 = new TreeNode();
	node456.setNodeType(TreeNode.NodeType.INT);
	node453.putChild("HAPrefixLen", node456);
	
	TreeNode node457;
	node457 = new TreeNode();
	node457.setNodeType(TreeNode.NodeType.INT);
	node453.putChild("HASpi", node457);
	
	
	TreeNode node458;
	node458 = new TreeNode();
	node458.setNodeType(TreeNode.NodeType.INT);
	node450.putChild("AAASpi", node458);
	
	TreeNode node459;
	node459 = new TreeNode();
	node459.setNodeType(TreeNode.NodeType.INT);
	node450.putChild("HomePrefixLen", node459);
	
	TreeNode node460;
	node460 = new TreeNode();
	node460.setNodeType(TreeNode.NodeType.NODE);
	// Protocol leaves mix three types: RevTun, NatTraversal and RouteOpt are BOOL; the retry,
	// registration-period and binding-lifetime leaves are INT; Mode and SignalingProtection are
	// CHR.
	node442.putChild("Protocol", node460);
	
	TreeNode node461;
	node461 = new TreeNode();
	node461.setNodeType(TreeNode.NodeType.BOOL);
	node460.putChild("RevTun", node461);
	
	
	TreeNode node462;
	node462 = new TreeNode();
	node462.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("RetryCount", node462);
	
	TreeNode node463;
	node463 = new TreeNode();
	node463.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("RetryTimer", node463);
	
	TreeNode node464;
	node464 = new TreeNode();
	node464.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("RegPeriodRel", node464);
	
	TreeNode node465;
	node465 = new TreeNode();
	node465.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("RegPeriod", node465);
	
	
	TreeNode node466;
	node466 = new TreeNode();
	node466.setNodeType(TreeNode.NodeType.BOOL);
	node460.putChild("NatTraversal", node466);
	
	TreeNode node467;
	node467 = new TreeNode();
	node467.setNodeType(TreeNode.NodeType.CHR);
	node460.putChild("Mode", node467);
	
	TreeNode node468;
	node468 = new TreeNode();
	node468.setNodeType(TreeNode.NodeType.BOOL);
	node460.putChild("RouteOpt", node468);
	
	TreeNode node469;
	node469 = new TreeNode();
	node469.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("BindingLifeTimeRel", node469);
	
	
	TreeNode node470;
	node470 = new TreeNode();
	node470.setNodeType(TreeNode.NodeType.INT);
	node460.putChild("BindingLifeTime", node470);
	
	TreeNode node471;
	node471 = new TreeNode();
	node471.setNodeType(TreeNode.NodeType.CHR);
	node460.putChild("SignalingProtection", node471);
	
	//Mobile IPv6
	
	TreeNode node472;
	node472 = new TreeNode();
	node472.setNodeType(TreeNode.NodeType.NODE);
	// MIPv6 builds the same three groups with the same leaf names and types as MIPv4, but adds
	// children in a different order. For example, HomePrefixLen comes before HA in UserProfile,
	// and RouteOpt comes first in Protocol.
	node413.putChild("MIPv6", node472);
	
	TreeNode node473;
	node473 = new TreeNode();
	node473.setNodeType(TreeNode.NodeType.NODE);
	node472.putChild("SharedSecret", node473);
	
	TreeNode node474;
	node474 = new TreeNode();
	node474.setNodeType(TreeNode.NodeType.CHR);
	node473.putChild("AAAKey", node474);
	
	TreeNode node475;
	node475 = new TreeNode();
	node475.setNodeType(TreeNode.NodeType.NODE);
	node473.putChild("NAI", node475);
	
	TreeNode node476;
	node476 = new TreeNode();
	node476.setNodeType(TreeNode.NodeType.NODE);
	node475.putChild("*", node476);
	
	TreeNode node477;
	node477 = new TreeNode();
	node477.setNodeType(TreeNode.NodeType.CHR);
	node476.putChild("Username", node477);
	
	TreeNode node478;
	node478 = new TreeNode();
	node478.setNodeType(TreeNode.NodeType.CHR);
	node476.putChild("Realm", node478);
	
	TreeNode node479;
	node479 = new TreeNode();
	node479.setNodeType(TreeNode.NodeType.BOOL);
	node476.putChild("UsePseudo", node479);
	
	TreeNode node480;
	node480 = new TreeNode();
	node480.setNodeType(TreeNode.NodeType.NODE);
	node472.putChild("UserProfile", node480);
	
	TreeNode node481;
	node481 = new TreeNode();
	node481.setNodeType(TreeNode.NodeType.CHR);
	node480.putChild("HomeAddr", node481);
	
	TreeNode node482;
	node482 = new TreeNode();
	node482.setNodeType(TreeNode.NodeType.INT);
	node480.putChild("HomePrefixLen", node482);
	
	
	TreeNode node483;
	node483 = new TreeNode();
	node483.setNodeType(TreeNode.NodeType.NODE);
	node480.putChild("HA", node483);
	
	TreeNode node484;
	node484 = new TreeNode();
	node484.setNodeType(TreeNode.NodeType.NODE);
	node483.putChild("*", node484);
	
	TreeNode node485;
	node485 = new TreeNode();
	node485.setNodeType(TreeNode.NodeType.CHR);
	node484.putChild("HAKey", node485);
	
	TreeNode node486;
	node486 = new TreeNode();
	node486.setNodeType(TreeNode.NodeType.CHR);
	node484.putChild("HAAddr", node486);
	
	TreeNode node487;
	node487 = new TreeNode();
	node487.setNodeType(TreeNode.NodeType.INT);
	node484.putChild("HAPrefixLen", node487);
	
	TreeNode node488;
	node488 = new TreeNode();
	node488.setNodeType(TreeNode.NodeType.INT);
	node484.putChild("HASpi", node488);
	
	TreeNode node489;
	node489 = new TreeNode();
	node489.setNodeType(TreeNode.NodeType.INT);
	node480.putChild("AAASpi", node489);
	
	
	TreeNode node490;
	node490 = new TreeNode();
	node490.setNodeType(TreeNode.NodeType.NODE);
	node472.putChild("Protocol", node490);
	
	TreeNode node491;
	node491 = new TreeNode();
	node491.setNodeType(TreeNode.NodeType.BOOL);
	node490.putChild("RouteOpt", node491);
	
	TreeNode node492;
	node492 = new TreeNode();
	node492.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("RetryCount", node492);
	
	TreeNode node493;
	node493 = new TreeNode();
	node493.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("RetryTimer", node493);
	
	TreeNode node494;
	node494 = new TreeNode();
	node494.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("BindingLifeTimeRel", node494);
	
	
	TreeNode node495;
	node495 = new TreeNode();
	node495.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("BindingLifeTime", node495);
	
	TreeNode node496;
	node496 = new TreeNode();
	node496.setNodeType(TreeNode.NodeType.CHR);
	node490.putChild("SignalingProtection", node496);
	
	TreeNode node497;
	node497 = new TreeNode();
	node497.setNodeType(TreeNode.NodeType.BOOL);
	node490.putChild("RevTun", node497);
	
	TreeNode node498;
	node498 = new TreeNode();
	node498.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("RegPeriodRel", node498);
	
	TreeNode node499;
	node499 = new TreeNode();
	node499.setNodeType(TreeNode.NodeType.INT);
	node490.putChild("RegPeriod", node499);
	
	
	TreeNode node500;
	node500 = new TreeNode();
	node500.setNodeType(TreeNode.NodeType.BOOL);
	node490.putChild("NatTraversal", node500);
	
	TreeNode node501;
	node501 = new TreeNode();
	node501.setNodeType(TreeNode.NodeType.CHR);
	node490.putChild("Mode", node501);
	
	TreeNode node502;
	node502 = new TreeNode();
	node502.setNodeType(TreeNode.NodeType.INT);
	// Linger attaches back to node408, the ConnMO entry, after the whole IP subtree, as an INT
	// leaf.
	node408.putChild("Linger", node502);
	
	//Authentication Info
	
	TreeNode node503;
	node503 = new TreeNode();
	node503.setNodeType(TreeNode.NodeType.NODE);
	// AuthInfo groups three CHR leaves: AuthType, AuthName and AuthSecret.
	node408.putChild("AuthInfo", node503);
	
	TreeNode node504;
	node504 = new TreeNode();
	node504.setNodeType(TreeNode.NodeType.CHR);
	node503.putChild("AuthType", node504);
	
	TreeNode node505;
	node505 = new TreeNode();
	node505.setNodeType(TreeNode.NodeType.CHR);
	node503.putChild("AuthName", node505);
	
	TreeNode node506;
	node506 = new TreeNode();
	node506.setNodeType(TreeNode.NodeType.CHR);
	node503.putChild("AuthSecret", node506);
	
	// Subscription/Location Validity
	
	TreeNode node507;
	node507 = new TreeNode();
	node507.setNodeType(TreeNode.NodeType.NODE);
	// Validity is a list whose entries declare Country, Network, SID and SOC as CHR and ValidUntil
	// as INT.
	node408.putChild("Validity", node507);
	
	TreeNode node508;
	node508 = new TreeNode();
	node508.setNodeType(TreeNode.NodeType.NODE);
	node507.putChild("*", node508);
	
	TreeNode node509;
	node509 = new TreeNode();
	node509.setNodeType(TreeNode.NodeType.CHR);
	node508.putChild("Country", node509);
	
	TreeNode node510;
	node510 = new TreeNode();
	node510.setNodeType(TreeNode.NodeType.CHR);
	node508.putChild("Network", node510);
	
	TreeNode node511;
	node511 = new TreeNode();
	node511.setNodeType(TreeNode.NodeType.CHR);
	node508.putChild("SID", node511);
	
	TreeNode node512;
	node512 = new TreeNode();
	node512.setNodeType(TreeNode.NodeType.CHR);
	node508.putChild("SOC", node512);
	
	TreeNode node513;
	node513 = new TreeNode();
	node513.setNodeType(TreeNode.NodeType.INT);
	node508.putChild("ValidUntil", node513);
	
	//Network Category
	TreeNode node514;
	node514 = new TreeNode();
	node514.setNodeType(TreeNode.NodeType.CHR);
	// NetworkCategory and BearerType are CHR leaves directly on the ConnMO entry.
	node408.putChild("NetworkCategory", node514);
	
	TreeNode node515;
	node515 = new TreeNode();
	node515.setNodeType(TreeNode.NodeType.CHR);
	node408.putChild("BearerType", node515);
	
	TreeNode node516;
	node516 = new TreeNode();
	node516.setNodeType(TreeNode.NodeType.NODE);
	// BearerParams has four NODE children, but 3GPPCS, 3GPPPS and CDMA receive no children in this
	// method, so they are interior nodes with nothing declared below them. Only WLAN has content.
	node408.putChild("BearerParams", node516);
	
	TreeNode node517;
	node517 = new TreeNode();
	node517.setNodeType(TreeNode.NodeType.NODE);
	node516.putChild("3GPPCS", node517);
	
	TreeNode node518;
	node518 = new TreeNode();
	node518.setNodeType(TreeNode.NodeType.NODE);
	node516.putChild("3GPPPS", node518);
	
	TreeNode node519;
	node519 = new TreeNode();
	node519.setNodeType(TreeNode.NodeType.NODE);
	node516.putChild("CDMA", node519);
	
	TreeNode node520;
	node520 = new TreeNode();
	node520.setNodeType(TreeNode.NodeType.NODE);
	node516.putChild("WLAN", node520);
	
	TreeNode node521;
	node521 = new TreeNode();
	node521.setNodeType(TreeNode.NodeType.BOOL);
	// SSIDHidden is a BOOL leaf of the WLAN bearer group.
	node520.putChild("SSIDHidden", node521);
	
	//SSID List
	
	TreeNode node522;
	node522 = new TreeNode();
	node522.setNodeType(TreeNode.NodeType.NODE);
	// SSIDList is a list whose entries each hold one SSID CHR leaf.
	node520.putChild("SSIDList", node522);
	
	TreeNode node523;
	node523 = new TreeNode();
	node523.setNodeType(TreeNode.NodeType.NODE);
	node522.putChild("*", node523);
	
	TreeNode node524;
	node524 = new TreeNode();
	node524.setNodeType(TreeNode.NodeType.CHR);
	node523.putChild("SSID", node524);
	
	TreeNode node525;
	node525 = new TreeNode();
	node525.setNodeType(TreeNode.NodeType.CHR);
	// NetMode, SecMode and Cipher are CHR leaves of the WLAN bearer group.
	node520.putChild("NetMode", node525);
	
	TreeNode node526;
	node526 = new TreeNode();
	node526.setNodeType(TreeNode.NodeType.CHR);
	node520.putChild("SecMode", node526);
	
	TreeNode node527;
	node527 = new TreeNode();
	node527.setNodeType(TreeNode.NodeType.CHR);
	node520.putChild("Cipher", node527);
	
	TreeNode node528;
	node528 = new TreeNode();
	node528.setNodeType(TreeNode.NodeType.NODE);
	// ToEAPRef is a list whose entries each hold an EAPRef CHR leaf.
	node520.putChild("ToEAPRef", node528);
	
	TreeNode node529;
	node529 = new TreeNode();
	node529.setNodeType(TreeNode.NodeType.NODE);
	node528.putChild("*", node529);
	
	TreeNode node530;
	node530 = new TreeNode();
	node530.setNodeType(TreeNode.NodeType.CHR);
	node529.putChild("EAPRef", node530);
	
	TreeNode node531;
	node531 = new TreeNode();
	node531.setNodeType(TreeNode.NodeType.NODE);
	// WpaPsk groups KeyTypeHex as BOOL and Data as CHR.
	node520.putChild("WpaPsk", node531);
	
	TreeNode node532;
	node532 = new TreeNode();
	node532.setNodeType(TreeNode.NodeType.BOOL);
	node531.putChild("KeyTypeHex", node532);
	
	TreeNode node533;
	node533 = new TreeNode();
	node533.setNodeType(TreeNode.NodeType.CHR);
	node531.putChild("Data", node533);
	
	TreeNode node534;
	node534 = new TreeNode();
	node534.setNodeType(TreeNode.NodeType.INT);
	// WepKeyInd is INT and WepAuthMode is CHR.
	node520.putChild("WepKeyInd", node534);
	
	TreeNode node535;
	node535 = new TreeNode();
	node535.setNodeType(TreeNode.NodeType.CHR);
	node520.putChild("WepAuthMode", node535);
	
	TreeNode node536;
	node536 = new TreeNode();
	node536.setNodeType(TreeNode.NodeType.NODE);
	// WepKey is a list whose entries hold Index as INT and Data as CHR. This Data node is separate
	// from the Data leaf under WpaPsk because it has a different parent.
	node520.putChild("WepKey", node536);
	
	TreeNode node537;
	node537 = new TreeNode();
	node537.setNodeType(TreeNode.NodeType.NODE);
	node536.putChild("*", node537);
	
	TreeNode node538;
	node538 = new TreeNode();
	node538.setNodeType(TreeNode.NodeType.INT);
	node537.putChild("Index", node538);
	
	TreeNode node539;
	node539 = new TreeNode();
	node539.setNodeType(TreeNode.NodeType.CHR);
	node537.putChild("Data", node539);
	
	TreeNode node540;
	node540 = new TreeNode();
	node540.setNodeType(TreeNode.NodeType.BOOL);
	// Handover is a BOOL leaf and the last child added to the WLAN bearer group.
	node520.putChild("Handover", node540);
	
	/**
	 * ConnMO_EAP Tree
	 */
	TreeNode node541;
	node541 = new TreeNode();
	node541.setNodeType(TreeNode.NodeType.NODE);
	// ConnMO_EAP is the third and final child of the root. It is a list whose entry, node542,
	// declares EAP method, identity, realm, certificate and caching settings.
	root.putChild("ConnMO_EAP", node541);
	
	TreeNode node542;
	node542 = new TreeNode();
	node542.setNodeType(TreeNode.NodeType.NODE);
	node541.putChild("*", node542);
	
	TreeNode node543;
	node543 = new TreeNode();
	node543.setNodeType(TreeNode.NodeType.INT);
	// MethodType, VendorID and VendorType are INT.
	node542.putChild("MethodType", node543);
	
	TreeNode node544;
	node544 = new TreeNode();
	node544.setNodeType(TreeNode.NodeType.INT);
	node542.putChild("VendorID", node544);
	
	TreeNode node545;
	node545 = new TreeNode();
	node545.setNodeType(TreeNode.NodeType.INT);
	node542.putChild("VendorType", node545);
	
	TreeNode node546;
	node546 = new TreeNode();
	node546.setNodeType(TreeNode.NodeType.CHR);
	// UserIdentity, ProvisionedPseudoIdentity, Realm and Password are CHR leaves. The UsePrivacy
	// BOOL, Encaps CHR and VfyServerRealm BOOL leaves follow.
	node542.putChild("UserIdentity", node546);	
	
	TreeNode node547;
	node547 = new TreeNode();
	node547.setNodeType(TreeNode.NodeType.CHR);
	node542.putChild("ProvisionedPseudoIdentity", node547);
	
	TreeNode node548;
	node548 = new TreeNode();
	node548.setNodeType(TreeNode.NodeType.CHR);
	node542.putChild("Realm", node548);
	
	TreeNode node549;
	node549 = new TreeNode();
	node549.setNodeType(TreeNode.NodeType.CHR);
	node542.putChild("Password", node549);
	
	TreeNode node550;
	node550 = new TreeNode();
	node550.setNodeType(TreeNode.NodeType.BOOL);
	node542.putChild("UsePrivacy", node550);
	
	TreeNode node551;
	node551 = new TreeNode();
	node551.setNodeType(TreeNode.NodeType.CHR);
	node542.putChild("Encaps", node551);

	TreeNode node552;
	node552 = new TreeNode();
	node552.setNodeType(TreeNode.NodeType.BOOL);
	node542.putChild("VfyServerRealm", node552);
	
	TreeNode node553;
	node553 = new TreeNode();
	node553.setNodeType(TreeNode.NodeType.NODE);
	// ServerRealms is a list whose entries each hold one ServerRealm CHR leaf.
	node542.putChild("ServerRealms", node553);
	
	TreeNode node554;
	node554 = new TreeNode();
	node554.setNodeType(TreeNode.NodeType.NODE);
	node553.putChild("*", node554);
	
	TreeNode node555;
	node555 = new TreeNode();
	node555.setNodeType(TreeNode.NodeType.CHR);
	node554.putChild("ServerRealm", node555);
	
	TreeNode node556;
	node556 = new TreeNode();
	node556.setNodeType(TreeNode.NodeType.INT);
	// PmksaCacheTTL is an INT leaf on the EAP entry.
	node542.putChild("PmksaCacheTTL", node556);

	TreeNode node557;
	node557 = new TreeNode();
	node557.setNodeType(TreeNode.NodeType.NODE);
	// EAPAKA groups a single BOOL leaf, UseCheckCode.
	node542.putChild("EAPAKA", node557);
	
	TreeNode node558;
	node558 = new TreeNode();
	node558.setNodeType(TreeNode.NodeType.BOOL);
	node557.putChild("UseCheckCode", node558);
	
	TreeNode node559;
	node559 = new TreeNode();
	node559.setNodeType(TreeNode.NodeType.NODE);
	// Cert is a list. Each certificate entry declares CertType, Issuer, Subject and SubjectAltName
	// as CHR, SerNum as INT, and SubjectKeyID, Signature and ThumbPrint as BIN.
	node542.putChild("Cert", node559);
	
	TreeNode node560;
	node560 = new TreeNode();
	node560.setNodeType(TreeNode.NodeType.NODE);
	node559.putChild("*", node560);
	
	TreeNode node561;
	node561 = new TreeNode();
	node561.setNodeType(TreeNode.NodeType.CHR);
	node560.putChild("CertType", node561);

	TreeNode node562;
	node562 = new TreeNode();
	node562.setNodeType(TreeNode.NodeType.CHR);
	node560.putChild("Issuer", node562);

	TreeNode node563;
	node563 = new TreeNode();
	node563.setNodeType(TreeNode.NodeType.INT);
	node560.putChild("SerNum", node563);
	
	TreeNode node564;
	node564 = new TreeNode();
	node564.setNodeType(TreeNode.NodeType.CHR);
	node560.putChild("Subject", node564);
	
	TreeNode node565;
	node565 = new TreeNode();
	node565.setNodeType(TreeNode.NodeType.CHR);
	node560.putChild("SubjectAltName", node565);
	
	TreeNode node566;
	node566 = new TreeNode();
	node566.setNodeType(TreeNode.NodeType.BIN);
	node560.putChild("SubjectKeyID", node566);

	TreeNode node567;
	node567 = new TreeNode();
	node567.setNodeType(TreeNode.NodeType.BIN);
	node560.putChild("Signature", node567);

	TreeNode node568;
	node568 = new TreeNode();
	node568.setNodeType(TreeNode.NodeType.BIN);
	// ThumbPrint is the last node attached. buildTree then returns to the constructor, and the
	// root holds its three subtrees.
	node560.putChild("ThumbPrint", node568);
	
    }

}
