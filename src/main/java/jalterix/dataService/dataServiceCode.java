/*
 * Groups integer function, sub-function and object-type codes with string attribute keys as
 * interface constants, plus an enum that maps attribute names to keys. Numeric values repeat
 * across groups (1 is GET_NEXT, OBJ_SAS and GET_ME_ID_LIST), so a code only has meaning when read
 * together with the group it belongs to.
 */
package jalterix.dataService;

public interface dataServiceCode {
	int MAX_ATTRIBUTE_LEN = 1024;

	// General Object Manipulation function
	static final int General_Object_Manipulation = 1;
		// sub function
		static final int GET_NEXT = 1;
		/**
		 * Sub-function codes fall into ranges: 17-20 get or set parameters and attributes, and
		 * 33-37 create, delete, extend and activate.
		 */
		static final int GET_OBJECT_PARM = 17;
		static final int SET_OBJECT_PARM = 18;
		static final int GET_OBJECT_ATTRI = 19;
		static final int SET_OBJECT_ATTRI = 20;
		static final int CREATE_OBJECT = 33;
		static final int DELETE_OBJECT = 34;
		static final int EXTEND_OBJECT = 35;
		/**
		 * Each IR_ code equals the matching plain code plus 0x80: 33 (0x21) becomes 0xA1, 34
		 * becomes 0xA2 and 35 becomes 0xA3.
		 */
		static final int IR_CREATE_OBJECT = 0xA1;
		static final int IR_DELETE_OBJECT = 0xA2;
		static final int IR_EXTEND_OBJECT = 0xA3;
		static final int ACTIVE_OBJECT = 37;
		/**
		 * DELETE_ALL_OBJECT and DELETE_MULTIPLE_OBJECT both equal 0xAA, so comparing a code
		 * against either one also matches the other.
		 */
		static final int DELETE_ALL_OBJECT = 0xAA;
		static final int DELETE_MULTIPLE_OBJECT = 0xAA;

		// Type of object
		static final int OBJ_SAS = 1; // Storage allocation set
		/**
		 * The high nibble groups the object types: 0x1 for block association and 0x2 for snapshot
		 * management.
		 */
		static final int OBJ_ME = 2; // Media extent
		static final int OBJ_BAS = 0x11; // Block association set
		static final int OBJ_BAT = 0x12; // Block association table
		static final int OBJ_SMS = 0x21; // Snapshot management set
		static final int OBJ_SMP = 0x22; // Snapshot management pair
		// Media Extent Service
		// functions
		static final int GET_ME_ID_LIST = 1;
		static final int GET_ME_PARAMS = 2;
		static final int GET_ME_HOST_ACCESSIBILITY_MANIPULATION = 3;
		static final int ME_HANDLE_MANIPULATION = 4;

		// sub function.
		static final int SET_DIRECT_ME_ACCESS_VAILDITY_CHECK_DATA = 17;
		static final String DataService_Object_Interface_Identifier = "Infortrend Data Services";
		static final String MediaExtentService_Access_Identifier = "Media Extent Access Services";
		static final String DataService_Key_BAS_Backup_Schedule = "BASBackupSchedule";
		static final String DataService_Key_BAT_Prune_Group = "BATPruneGroup";
		static final String DataService_Key_SAS_Space_Util_Thresholds = "SASSpaceUtilThresholds";
		static final String DataService_Key_BAS_Space_Alloc_Thresholds = "BASSpaceAllocThresholds";
        static final String DataService_Key_SMP_Sync_Priority = "SplitMirrorPairVolumeSyncPriority";

		static final String DataService_Global_Attribute_Class_Id = "ActivatableFeatures";
		static final String DataService_Global_Attribute_VC = "VolumeCopySplitMirrorSupportLevel";
		// global attribute
		static final String Global_Attribute_DataServicesSupportLevel = "DataServicesSupportLevel";
		/**
		 * Same string as DataService_Global_Attribute_VC, so both constants name one key.
		 */
		static final String Global_Attribute_VolumeCopySupportLevel = "VolumeCopySplitMirrorSupportLevel";
		static final String Global_Attribute_RemoteReplicationSupport = "RemoteReplicationSupport";
		static final String Global_Attribute_VitualVolumeSupportLevel = "VirtualVolumeSupportLevel";
		/**
		 * Its first, eleventh and last entries match the DataServicesSupportLevel,
		 * RemoteReplicationSupport and VirtualVolumeSupportLevel constants; the
		 * VolumeCopySplitMirrorSupportLevel key is not in it.
		 */
		static final String[] GlobalAttribute = { "DataServicesSupportLevel",
				"MaxBlkAssocTablesPerBlkAssocSet",
				"MaxBlkAssocTablesPerSystem", "MaxBlkAssocTableMapsPerSystem",
				"MaxSourceVolumes", "SnapshotSchedulingSupport",
				"BlkAssocTablePruningSupport",
				"BlkAssocTablePurgingSupport", "RCRoutingMode",
				"SectAllocSysExtendSupport", "RemoteReplicationSupport",
				"VirtualVolumeSupportLevel" };
		/**
		 * Includes the same key string as DataService_Key_SMP_Sync_Priority.
		 */
		static final String[] preDefinedObjAttribute = { "ExtAplSpc",
				"BASName", "BASComment", "BATName", "BATComment",
				"SplitMirrorPairVolumeSyncPriority", "BASMaxSectionCount",
				"SASDistributeAllocatedSections", "BASReservedSectionCount",
				"BASMaxSectionCountold","VVBASSpaceAllocThresholds","SASDistributeAllocLDSections","BASPreallocateBlocks"};
		static final String[] SMPObjCommonAttribute = { "LocalSMP" };
		static final String[] virtualObjAttribute = { "SASName", "SASComment",
				"VirtualSAS", "VirtualSASMediaExtent", "BASForVirtualVolume",
				"BASForVirtualSnapshot", "VirtualVolumeBAT",
				"VirtualSnapshotBAT", "VirtualSMS", "VirtualSMP",
				"BASForAsync", "SourceBASForVolPairAsync", "SMPName",
				"SMPComment", "BASForAsyncTakeSI", "TargetBASForVolPairAsync","TargetBASForTakeSI",
				"BATForAsync", "SourceBATForVolPairAsync",
				"TargetBATForVolPairAsync", "SMPScheduleType",
				"DstSMSSubsystemUid","VVBATContainer","BASForVVCreateContainer" };

		/**
		 * Three labels, with valid indexes 0-2.
		 */
		static final String[] valueOfPoolDistributeDataSection = { "Disable",
				"Enable", "Default" };
		/**
		 * Seven levels, from lowest at index 0 to highest at index 6.
		 */
		static final String[] priority = { "Very-Low", "Low", "Medium-Low",
				"Medium", "Medium-High", "High", "Very-High" };

	 // EonStor DS attribute keys
	static enum EonstorDSAttribute{
		/**
		 * The key string of each constant equals its own name, so getAttributeKey returns the same
		 * text as name().
		 */
		VLvPartitionIndex("VLvPartitionIndex"),
		VLvIndex("VLvIndex"),
		roleSwitchSyncTimes("roleSwitchSyncTimes"),
		flushInformation("flushInformation");
	
		/**
		 * Set once by the constructor and only read afterwards.
		 */
		private String attributeKey;
	
		private EonstorDSAttribute(String key) {
			this.attributeKey = key;
		}
	
		public String getAttributeKey() {
			return attributeKey;
		}
	}
}
