/*
 * Builds one lookup table from symbolic names to integer codes and returns it as a JSON object.
 * The constructor fills a private HashMap through a long run of put calls, grouped by prefix: tag
 * names, list identifiers, app types, CN notification codes, and thread, error, session, action,
 * registration-flag, find and question-type values. All groups share one map keyed only by name,
 * so one number can appear under many names, while each name maps to exactly one number.
 * getConstants is the only way out of the class and builds a new JSONObject from the map on every
 * call.
 */
package com.zalmetix.decatur.object;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CoreModConstants {
    /**
     * Filled only by the constructor, and no other method in this class writes to it. A HashMap
     * keeps no insertion order, so the order of the put calls below has no effect on lookups or on
     * iteration order.
     */
    private Map<String, Integer> constants = new HashMap<>();

    /**
     * The table belongs to each instance rather than being static, so two instances hold separate
     * maps with equal contents and each construction runs every put again.
     */
    public CoreModConstants() {
        // Tag codes are not contiguous. Numbers such as 5 to 10, 24 and 28 have no name here, so a
        // number in a gap has no entry. Tag values run from 0 up to 410 once the later additions
        // are counted.
        constants.put("tagObjectID", 0);
        constants.put("tagClassID", 1);
        constants.put("tagToken", 2);
        constants.put("tagNode", 3);
        constants.put("tagType", 4);
        constants.put("tagKey", 11);
        constants.put("tagValue", 12);
        constants.put("tagName", 13);
        constants.put("tagHostname", 14);
        constants.put("tagAddress", 15);
        constants.put("tagPort", 16);
        constants.put("tagTransport", 17);
        constants.put("tagProtocol", 18);
        constants.put("tagUsername", 19);
        constants.put("tagPassword", 20);
        constants.put("tagSession", 21);
        constants.put("tagPrefix", 22);
        constants.put("tagBlob", 23);
        constants.put("tagDisplayName", 25);
        constants.put("tagMacAddress", 26);
        constants.put("tagMacAddressFromGateway", 27);
        constants.put("tagProductVer", 29);
        constants.put("tagGateway", 30);
        constants.put("tagOemName", 31);
        constants.put("tagProductName", 32);
        constants.put("tagProductShortName", 33);
        constants.put("tagWidth", 34);
        constants.put("tagHeight", 35);
        constants.put("tagMode", 36);
        constants.put("tagScale", 37);
        constants.put("tagX", 38);
        constants.put("tagY", 39);
        constants.put("tagXdelta", 40);
        constants.put("tagYdelta", 41);
        constants.put("tagAction", 42);
        constants.put("tagUpdateRequired", 43);
        constants.put("tagCaption", 44);
        constants.put("tagText", 45);
        constants.put("tagTimeout", 46);
        constants.put("tagFlags", 47);
        constants.put("tagMinimum", 48);
        constants.put("tagMaximum", 49);
        constants.put("tagFlagsMask", 50);
        constants.put("tagMessageID", 51);
        constants.put("tagUniqueID", 52);
        constants.put("tagDepartment", 53);
        constants.put("tagEncoding", 54);
        constants.put("tagAppType", 55);
        constants.put("tagFormat", 56);
        constants.put("tagDescription", 57);
        constants.put("tagRejectCode", 58);
        constants.put("tagRejectString", 59);
        constants.put("tagCount", 60);
        constants.put("tagResult", 61);
        constants.put("tagSeed", 62);
        constants.put("tagTransportSessionId", 63);
        constants.put("tagExtra", 64);
        constants.put("tagRoom", 65);
        constants.put("tagChannel", 67);
        constants.put("tagChannelSpec", 68);
        constants.put("tagSender", 69);
        constants.put("tagMessage", 71);
        constants.put("tagIcon", 72);
        constants.put("tagPlaySound", 73);
        constants.put("tagReason", 74);
        constants.put("tagProductCode", 75);
        constants.put("tagInterval", 76);
        constants.put("tagConnectTime", 77);
        constants.put("tagLocalAddress", 78);
        constants.put("tagPackageName", 79);
        constants.put("tagBuildSpec", 81);
        constants.put("tagPlatform", 85);
        constants.put("tagPlatformOS", 86);
        constants.put("tagPlatformVariant", 87);
        constants.put("tagPlatformArch", 88);
        constants.put("tagMaxTransportPacket", 90);
        constants.put("tagMaxPacketSize", 91);
        constants.put("tagProtocolVer", 92);
        constants.put("tagReceiveBuffers", 93);
        constants.put("tagLegacyPassword", 95);
        constants.put("tagSerialNumber", 96);
        constants.put("tagInactivityTimeout", 97);
        // tagCanDoViewWatch sits among the 98 to 143 capability tags but carries 144. Position in
        // this list has no bearing on a value; only the name-to-number pair matters.
        constants.put("tagCanDoViewWatch", 144);
        constants.put("tagCanDoSListFiles", 98);
        constants.put("tagCanDoLListFiles", 99);
        constants.put("tagFixPrintCapture", 100);
        constants.put("tagCanDoEcho", 101);
        constants.put("tagCanDoCompression", 102);
        constants.put("tagCanRequestPrnDriver", 103);
        constants.put("tagCanDoSysInfo", 104);
        constants.put("tagCanDoLogin", 105);
        constants.put("tagCanDoAudio", 106);
        constants.put("tagCanDoDesEncrypt", 107);
        constants.put("tagCanDoChecksum", 108);
        constants.put("tagCanDoClipData", 109);
        constants.put("tagCanDoChatEx", 110);
        constants.put("tagNsm700OrLater", 111);
        constants.put("tagAesActive", 112);
        constants.put("tagCanDoExtDeltaFileTransfer", 113);
        constants.put("tagDriveStatsinMB", 114);
        constants.put("tagCanDoInventory", 115);
        constants.put("tagNss700OrLater", 116);
        constants.put("tagNsm850OrLater", 117);
        constants.put("tagNss750OrLater", 118);
        constants.put("tagCanDoSecKey2", 119);
        constants.put("tagCanDoMouseWheel", 120);
        constants.put("tagNsm900OrLater", 121);
        constants.put("tagNsmCanDoRemoteCmd", 122);
        constants.put("tagNss800OrLater", 123);
        constants.put("tagNsm910OrLater", 124);
        constants.put("tagNss802OrLater", 125);
        constants.put("tagNss850OrLater", 126);
        constants.put("tagNss900OrLater", 127);
        constants.put("tagNss950OrLater", 128);
        constants.put("tagCanDoSmartcardAuth", 129);
        constants.put("tagNss1050OrLater", 130);
        constants.put("tagThinClient", 131);
        constants.put("tagNsm1100OrLater", 132);
        constants.put("tagCanDoPin", 133);
        constants.put("tagRoswellClient", 134);
        constants.put("tagColorBits", 135);
        constants.put("tagEncryptLevel", 136);
        constants.put("tagPalSize", 138);
        constants.put("tagCodePage", 139);
        constants.put("tagViewCacheSize", 140);
        constants.put("tagResetCompressor", 141);
        constants.put("tagSpeculativeLogin", 142);
        constants.put("tagCanDoFrames", 143);
        constants.put("tagChatTopic", 155);
        constants.put("tagChatMember", 157);
        constants.put("tagChatID", 158);
        constants.put("tagSendScreen", 164);
        constants.put("tagUseCompression", 166);
        constants.put("tagRemoteControlActive", 167);
        constants.put("tagLocalControlActive", 168);
        // tagLockScreen is written here, but its 226 falls numerically between tagLockMouse (225)
        // and tagSurvey (227) further down. Moving the line would change nothing, because lookups
        // go by name.
        constants.put("tagLockScreen", 226);
        constants.put("tagKeystroke", 169);
        constants.put("tagCharacter", 170);
        constants.put("tagKeyPressed", 171);
        constants.put("tagMouseButton", 172);
        constants.put("tagMousePosX", 173);
        constants.put("tagMousePosY", 174);
        constants.put("tagMouseDeltaWheel", 175);
        constants.put("tagRemoteScreenCacheSize", 177);
        constants.put("tagRemoteScreenColorBits", 178);
        constants.put("tagRemoteScreenPalSize", 179);
        constants.put("tagRemoteScreenWidth", 180);
        constants.put("tagRemoteScreenHeight", 181);
        constants.put("tagRemoteScreenBigCache", 182);
        constants.put("tagRemoteScreenXOffset", 183);
        constants.put("tagRemoteScreenYOffset", 184);
        constants.put("tagVideoHint", 185);
        constants.put("tagPalette", 186);
        constants.put("tagColorDepth", 187);
        constants.put("tagMonitorInfo", 188);
        constants.put("tagFromDateTime", 195);
        constants.put("tagToDateTime", 196);
        constants.put("tagBroadcastFlags", 197);
        constants.put("tagOperatorName", 198);
        constants.put("tagDateTime", 199);
        constants.put("tagReceiveTime", 200);
        constants.put("tagAcknowledgeTime", 201);
        constants.put("tagRecipientCount", 202);
        constants.put("tagAcknowledgeCount", 203);
        constants.put("tagTiming", 204);
        constants.put("tagWeekDays", 205);
        constants.put("tagWeekParity", 206);
        constants.put("tagOccurence", 207);
        constants.put("tagDay", 208);
        constants.put("tagMonth", 209);
        constants.put("tagYear", 210);
        constants.put("tagZone", 211);
        constants.put("tagCapsLockOn", 212);
        constants.put("tagNumLockOn", 213);
        constants.put("tagScrollLockOn", 214);
        constants.put("tagComputerName", 215);
        constants.put("tagMonitorCount", 216);
        constants.put("tagMonitorSelection", 217);
        constants.put("tagAnnouncerAppType", 218);
        constants.put("tagTargetAppType", 219);
        constants.put("tagShow", 220);
        constants.put("tagShowFlags", 221);
        constants.put("tagScreenScrape", 222);
        constants.put("tagBlankScreen", 223);
        constants.put("tagLockKeyboard", 224);
        constants.put("tagLockMouse", 225);
        constants.put("tagSurvey", 227);
        constants.put("tagSurveyResult", 228);
        constants.put("tagForename", 237);
        constants.put("tagSurname", 238);
        constants.put("tagClassname", 239);
        constants.put("tagStudentID", 240);
        constants.put("tagCustomField1", 241);
        constants.put("tagCustomField2", 242);
        constants.put("tagLessonTitle", 252);
        constants.put("tagLessonRoom", 253);
        constants.put("tagLessonTeacher", 254);
        constants.put("tagLessonObjectives", 255);
        constants.put("tagLessonOutcome", 256);
        constants.put("tagChecksum", 259);
        constants.put("tagHandle", 260);
        constants.put("tagHandle2", 261);
        constants.put("tagSize", 262);
        constants.put("tagOffset", 263);
        constants.put("tagOffsetHigh", 264);
        constants.put("tagPath", 265);
        constants.put("tagAttributes", 269);
        constants.put("tagDate", 270);
        constants.put("tagTime", 271);
        constants.put("tagData", 272);
        constants.put("tagContinuing", 273);
        constants.put("tagOpenMode", 274);
        constants.put("tagSeekPos", 275);
        constants.put("tagSeekHow", 276);
        constants.put("tagFileList", 277);
        constants.put("tagFilePermission", 278);
        constants.put("tagBlockSize", 279);
        constants.put("tagBlocksLeft", 280);
        constants.put("tagMaxBlocks", 281);
        constants.put("tagMaxPocketSize", 282);
        constants.put("tagCksPerBlock", 283);
        constants.put("tagFreeSpace", 284);
        constants.put("tagReconnectActive", 287);
        constants.put("tagReconnectAddress", 288);
        constants.put("tagReconnectGuid", 289);
        constants.put("tagCharEncoding", 290);
        constants.put("tagImage", 292);
        constants.put("tagExcludeFromRecent", 301);
        constants.put("tagBatteryLevel", 302);
        constants.put("tagHasACPower", 303);
        constants.put("tagWlanName", 304);
        constants.put("tagWlanLevel", 305);
        constants.put("tagWlanType", 306);
        constants.put("tagInventoryBin", 308);
        constants.put("tagInventory", 309);
        constants.put("tagPin", 310);
        constants.put("tagCanDoUnicodeKey", 311);
        constants.put("tagValidatePin", 312);
        constants.put("tagURL", 313);
        constants.put("tagFunCaps", 314);
        // kStudentRewardSessionCmd is mixed into the tag run and shares the number 2 with
        // tagToken. The map allows this because only keys must be unique, so this value must be
        // read by name and cannot be told apart from tagToken by number.
        constants.put("kStudentRewardSessionCmd", 2);
        constants.put("tagRewardChange", 315);
        constants.put("tagRewardCount", 316);
        constants.put("tagQandACmdMask", 318);
        constants.put("tagTeamToken", 320);
        constants.put("tagShowQandADialog", 323);
        constants.put("tagShowResponses", 324);
        constants.put("tagAnswerButtonEnabled", 325);
        constants.put("tagAnswerEditEnabled", 326);
        constants.put("tagAnswer", 327);
        constants.put("tagColor", 328);
        constants.put("tagStudentName", 329);
        constants.put("tagLocalStudentID", 330);
        constants.put("tagIsSelected", 331);
        constants.put("tagIsExcluded", 332);
        constants.put("tagShowRandomIndicator", 333);
        constants.put("tagAnswerMode", 334);
        constants.put("tagQuestionMode", 335);
        constants.put("tagSound", 337);
        constants.put("tagRoundNumber", 338);
        constants.put("tagThinkingTime", 341);
        constants.put("tagAnswerTimeLimit", 343);
        constants.put("tagAnswerTime", 344);
        constants.put("tagAnswerResult", 345);
        constants.put("tagPosition", 346);
        constants.put("tagPeerReviewOn", 349);
        constants.put("tagPeerReviewed", 350);
        constants.put("tagPeerReview", 351);
        constants.put("tagPeerReviewResult", 352);
        constants.put("tagTeamDetails", 357);
        constants.put("tagResponses", 358);
        constants.put("tagStudentsInfo", 359);
        constants.put("tagStudentsState", 360);
        constants.put("tagAutoBounceEnabled", 363);
        constants.put("tagMaximumBounceCount", 364);
        constants.put("tagRandomSelectCount", 365);
        constants.put("tagOnlySelectOnce", 366);
        constants.put("tagRewardForCorrect", 367);
        constants.put("tagExcludeIfCorrect", 368);
        constants.put("tagPunishForIncorrect", 369);
        constants.put("tagExcludeIfIncorrect", 370);
        constants.put("tagShowResultsAtStudents", 371);
        constants.put("tagOnlyShowPlacedStudents", 372);
        constants.put("tagTutorSoundEnabled", 373);
        constants.put("tagStudentShoundEnabled", 374);
        constants.put("tagTutorSoundVolume", 375);
        constants.put("tagStudentSoundVolume", 376);
        constants.put("tagRotation", 387);
        constants.put("tagGroupMode", 388);
        constants.put("tagGroup", 389);
        constants.put("tagGroups", 390);
        constants.put("tagDrive", 391);
        constants.put("tagSizeInMB", 392);
        constants.put("tagCurDirName", 393);
        constants.put("tagCommand", 394);
        constants.put("tagMaxFiles", 395);
        constants.put("tagFirst", 396);
        constants.put("tagAllowHuge", 397);
        constants.put("tagAscendingOrderSize", 398);
        constants.put("tagAscendingOrderName", 399);
        constants.put("tagAscendingOrderTime", 400);
        constants.put("tagRoomID", 401);
        constants.put("tagClientID", 402);
        constants.put("tagGroupID", 403);

        // HashMap.put replaces the value for an existing key, so tagThinkingTime,
        // tagAnswerTimeLimit, tagAutoBounceEnabled and tagMaximumBounceCount end with whatever is
        // written here. The values match the earlier puts, so today the result is the same.
        // Changing only the earlier line, though, would be silently overridden by this one. The
        // new names fill gaps: 340 and 342 sit beside 341 and 343, and 410 is the highest tag
        // value in the map.
        constants.put("tagThinkingTimeEnabled", 340);
        constants.put("tagThinkingTime", 341);
        constants.put("tagAnswerTimeLimitEnabled", 342);
        constants.put("tagAnswerTimeLimit", 343);
        constants.put("tagAutoBounceEnabled", 363);
        constants.put("tagMaximumBounceCount", 364);
        constants.put("tagHelpRequestMessage", 410);


        // The same replace-on-put rule applies here. These six names were already set to 367
        // through 372 above, and these later lines decide the final values, so both places must be
        // edited together.
        constants.put("tagRewardForCorrect", 367);
        constants.put("tagExcludeIfCorrect", 368);
        constants.put("tagPunishForIncorrect", 369);
        constants.put("tagExcludeIfIncorrect", 370);
        constants.put("tagShowResultsAtStudents", 371);
        constants.put("tagOnlyShowPlacedStudents", 372);

        // List identifiers run from 1 to 14, with 12 absent. Their numbers overlap other groups;
        // for example, kStoredComputers is 2, like tagToken and AppTutor. That makes them
        // meaningful only where they are read by name.
        constants.put("kActiveComputers", 1);
        constants.put("kStoredComputers", 2);
        constants.put("kBrowsedComputers", 3);
        constants.put("kRecentComputers", 4);
        constants.put("kGateways", 5);
        constants.put("kGroups", 6);
        constants.put("kGatewayComputers", 7);
        constants.put("kGroupedComputers", 8);
        constants.put("kControls", 9);
        constants.put("kQandAStudents", 10);
        constants.put("kQandATeams", 11);
        constants.put("kQandAResults", 13);
        constants.put("kStudentComputers", 14);

        // App type codes run from 1 through 7 without gaps, and none of them is 0.
        constants.put("AppControl", 1);
        constants.put("AppTutor", 2);
        constants.put("AppNotify", 3);
        constants.put("AppTechConsole", 4);
        constants.put("AppStudent", 5);
        constants.put("AppJoinClass", 6);
        constants.put("AppNotifyConsole", 7);

        // CN codes are not unique within their own group. CN_PENDINGVIEW and CN_SHOWSTART both map
        // to 19, and CN_ACTIVITYITEMADDED and CN_MESSAGEADDED both map to 39. Anything that turns
        // a number back into a name cannot tell either pair apart.
        constants.put("CN_CHAT", 1);
        constants.put("CN_CHATMEMBERJOINED", 2);
        constants.put("CN_CHATMEMBERLEFT", 3);
        constants.put("CN_CHATCLOSE", 4);
        constants.put("CN_STATUSCHANGED", 5);
        constants.put("CN_VIEWINVALIDATED", 6);
        constants.put("CN_LISTCLEARED", 8);
        constants.put("CN_LISTUPDATED", 9);
        // This is listed before the entries for 10 and 12 but holds 13. The number 11, like 7, 15,
        // 25, 40 and 58, gets no CN name at all.
        constants.put("CN_LISTITEMUPDATED", 13);
        constants.put("CN_LISTITEMADDED", 10);
        constants.put("CN_LISTITEMREMOVED", 12);
        constants.put("CN_PENDINGLIST", 14);
        constants.put("CN_RENDERERSTATUS", 16);
        constants.put("CN_KEYSTATECHANGED", 17);
        constants.put("CN_PENDINGSESSION", 18);
        constants.put("CN_PENDINGVIEW", 19);
        constants.put("CN_SHOWSTART", 19);
        constants.put("CN_SHOWEND", 20);
        constants.put("CN_PENDINGCHAT", 21);
        constants.put("CN_CHATREQUEST", 22);
        constants.put("CN_LOCKKEYBOARD", 23);
        constants.put("CN_LOCKMOUSE", 24);
        constants.put("CN_SURVEY", 26);
        constants.put("CN_SURVEYCANCELLED", 27);
        constants.put("CN_SHOWSURVEYRESULT", 28);
        constants.put("CN_HIDESURVEYRESULT", 29);
        constants.put("CN_SURVEYRESULTUPDATED", 30);
        constants.put("CN_LESSONDETAILSUPDATED", 33);
        constants.put("CN_SETTINGSUPDATED", 34);
        constants.put("CN_ACTION", 35);
        constants.put("CN_THUMBNAILUPDATED", 36);
        constants.put("CN_INVENTORYUPDATED", 37);
        constants.put("CN_BLANKSCREEN", 38);
        constants.put("CN_ACTIVITYITEMADDED", 39);
        constants.put("CN_MESSAGEADDED", 39);
        constants.put("CN_STARTSCREENCAPTURE", 41);
        constants.put("CN_STOPSCREENCAPTURE", 42);
        constants.put("CN_REWARDCHANGED", 43);
        constants.put("CN_RANDOM_CANDIDATE", 44);
        constants.put("CN_QANDA_START", 45);
        constants.put("CN_QANDA_FINISHED", 46);
        constants.put("CN_QANDA_QUESTION_ASKED", 47);
        constants.put("CN_QANDA_QUESTION_FINISHED", 48);
        constants.put("CN_QANDA_ENABLE_RESPONSES", 49);
        constants.put("CN_QANDA_STUDENTS_ASSIGNED", 50);
        constants.put("CN_QANDA_TEAMS_ASSIGNED", 51);
        constants.put("CN_QANDA_TEAM_POINTS", 52);
        constants.put("CN_QANDA_RESPONSES", 53);
        constants.put("CN_QANDA_STUDENT_INFO_UPDATED", 54);
        constants.put("CN_QANDA_PEER_REVIEW_RESULT", 55);
        constants.put("CN_QANDA_LOCAL_STUDENT_RESULT", 56);
        constants.put("CN_QANDA_REQUESTED_PEER_REVIEW", 57);
        constants.put("CN_QANDA_STUDENT_EXCLUDED", 59);
        constants.put("CN_QANDA_PLAY_SOUND", 60);
        constants.put("CN_SELECT_GROUP_REQUEST", 68);
        constants.put("CN_DROPBOX_CHANGE", 70);
        constants.put("CN_BATTERYINFOUPDATED", 71);
        constants.put("CN_WLANINFOUPDATED", 72);

        // These fill part of the gap between 60 and 68. They set 61, 62, 65 and 67, while 63, 64
        // and 66 stay without a name.
        constants.put("CN_QANDA_STUDENT_RESPONSE_RECEIVED", 61);
        constants.put("CN_QANDA_STUDENT_TIMED_OUT", 62);
        constants.put("CN_QANDA_RANDOM_SELECT_CHANGED", 67);
        constants.put("CN_QANDA_BOUNCED_TO_STUDENT", 65);

        // Eight CN_QANDA names are set again with the values they already hold. Because put
        // replaces, these lines supply the final values and must stay in step with the first
        // entries above.
        constants.put("CN_QANDA_QUESTION_ASKED", 47);
        constants.put("CN_QANDA_QUESTION_FINISHED", 48);
        constants.put("CN_QANDA_FINISHED", 46);
        constants.put("CN_QANDA_STUDENTS_ASSIGNED", 50);
        constants.put("CN_QANDA_TEAMS_ASSIGNED", 51);
        constants.put("CN_QANDA_STUDENT_INFO_UPDATED", 54);
        constants.put("CN_QANDA_TEAM_POINTS", 52);
        constants.put("CN_QANDA_RESPONSES", 53);

        // Thread identifiers run from 0 to 2. kLastThread repeats kRendererThread's value of 2,
        // the largest in this group, so the inclusive range 0 to kLastThread covers all three.
        constants.put("kMainThread", 0);
        constants.put("kCoreThread", 1);
        constants.put("kRendererThread", 2);
        constants.put("kLastThread", 2);

        // kUnknownError is -1, the only negative value anywhere in the map. kNoError is 0, and the
        // error numbers skip 2.
        constants.put("kUnknownError", -1);
        constants.put("kNoError", 0);
        constants.put("kParsingError", 1);
        constants.put("kMissingContextError", 3);
        constants.put("kMissingEncryptionError", 4);
        constants.put("kTutorIsSendingWinDataError", 5);
        constants.put("kUnknownTokenError", 6);

        // Name kinds run from 0 to 5 without gaps, and each number is used once in this group.
        constants.put("kUserName", 0);
        constants.put("kDeviceName", 1);
        constants.put("kOperatorName", 2);
        constants.put("kProductName", 3);
        constants.put("kProductShortName", 4);
        constants.put("kHostName", 5);

        // Icon kinds run from 0 to 4, with kNoIcon taking 0.
        constants.put("kNoIcon", 0);
        constants.put("kInformationIcon", 1);
        constants.put("kQuestionIcon", 2);
        constants.put("kWarningIcon", 3);
        constants.put("kStopIcon", 4);

        // There are two reject reasons, 0 and 1, and both reuse numbers found in many other
        // groups.
        constants.put("kSettingsRejectedWrongApp", 0);
        constants.put("kSettingsRejectedWrongPassword", 1);

        // Each rotation value counts the quarter turns in the name's angle. For example, k270Degs
        // is 3 because 270 / 90 = 3, and kNone is 0.
        constants.put("kNone", 0);
        constants.put("k90Degs", 1);
        constants.put("k180Degs", 2);
        constants.put("k270Degs", 3);

        // Two modes, 0 and 1. kGroupMode here is a separate name from the kGroups list identifier,
        // which is 6.
        constants.put("kTeamMode", 0);
        constants.put("kGroupMode", 1);

        // Session kinds run from 1 to 3. kValidatePinSession reuses 1, the same number as
        // kNsmSession, so those two differ only by name.
        constants.put("kNsmSession", 1);
        constants.put("kVncSession", 2);
        constants.put("kRdpSession", 3);
        constants.put("kValidatePinSession", 1);

        // Session states run without gaps from 0 (kSessionInitializing) to 16 (kSessionSelecting),
        // 17 values in all.
        constants.put("kSessionInitializing", 0);
        constants.put("kSessionInitialized", 1);
        constants.put("kSessionConnecting", 2);
        constants.put("kSessionConnected", 3);
        constants.put("kSessionAborted", 4);
        constants.put("kSessionAuthenticating", 5);
        constants.put("kSessionAuthenticationFailed", 6);
        constants.put("kSessionDisconnecting", 7);
        constants.put("kSessionDisconnected", 8);
        constants.put("kSessionRejecting", 9);
        constants.put("kSessionRejected", 10);
        constants.put("kSessionClosed", 11);
        constants.put("kSessionAwaitingUserAcknowledgement", 12);
        constants.put("kSessionAccepting", 13);
        constants.put("kSessionAccepted", 14);
        constants.put("kSessionReconnecting", 15);
        constants.put("kSessionSelecting", 16);

        // Session result codes are 0, 1 and 15, with nothing named between 1 and 15.
        constants.put("kSessionOk", 0);
        constants.put("kSessionWrongProtocolVer", 1);
        constants.put("kRemoteInvalidatedSecurity", 15);

        // Action codes run from 0 to 6 and then 8; the number 7 has no name.
        constants.put("kNoAction", 0);
        constants.put("kCtrlAltDel", 1);
        constants.put("kSystemShutdown", 2);
        constants.put("kSystemRestart", 3);
        constants.put("kLoginUser", 4);
        constants.put("kLogoutUser", 5);
        constants.put("kHelpRequest", 6);
        constants.put("kClearHelpRequest", 8);

        // kStudentSurvey and kStudentRegister form a pair, 0 and 1, and kStudentRegister equals
        // kStudentRegisterForename. The kStudentRegister field flags are distinct powers of two
        // from 1 to 512, so any set of them sums to a unique number. For example, Forename,
        // Surname and StudentID give 1 + 2 + 8 = 11, and all ten give 1023. A flag is present when
        // the bitwise AND is non-zero, as in 11 AND 8 = 8.
        constants.put("kStudentSurvey", 0);
        constants.put("kStudentRegister", 1);
        constants.put("kStudentRegisterForename", 1);
        constants.put("kStudentRegisterSurname", 2);
        constants.put("kStudentRegisterClassname", 4);
        constants.put("kStudentRegisterStudentID", 8);
        constants.put("kStudentRegisterCustomField1", 16);
        constants.put("kStudentRegisterCustomField2", 32);
        constants.put("kStudentRegisterTeacher", 64);
        constants.put("kStudentRegisterLesson", 128);
        constants.put("kStudentRegisterRoom", 256);
        constants.put("kStudentRegisterUsername", 512);


        // Sound values run from 0 to 2, with kSessionSoundNone taking 0.
        constants.put("kSessionSoundNone", 0);
        constants.put("kSessionSoundQuestionMarkDisplayed", 1);
        constants.put("kSessionSoundStudentSelected", 2);

        // Find targets run from 0 to 4, and the find states that follow run from 0 to 3. Both
        // start at 0, so a bare number does not say which group it belongs to.
        constants.put("kFindClient", 0);
        constants.put("kFindAgent", 1);
        constants.put("kFindService", 2);
        constants.put("kFindDepartment", 3);
        constants.put("kFindGateway", 4);

        constants.put("kFindInitialized", 0);
        constants.put("kFindStarted", 1);
        constants.put("kFindCompleted", 2);
        constants.put("kFindAborted", 3);

        // Question types run from 0 to 4, with the two Team variants taking 3 and 4 after the
        // three others.
        constants.put("kQandAQuestionTypeFirstToAnswer", 0);
        constants.put("kQandAQuestionTypeEnterAnswer", 1);
        constants.put("kQandAQuestionTypePotLuck", 2);
        constants.put("kQandAQuestionTypeTeamFirstToAnswer", 3);
        constants.put("kQandAQuestionTypeTeamEnterAnswer", 4);
    }

    /**
     * Builds a new JSONObject from the map each time it is called. Every name becomes a key and
     * its Integer becomes a JSON number, so the result has one entry per distinct name, however
     * many times a name was put. Key order is not defined, since the HashMap keeps none.
     */
    public JSONObject getConstants() {
        return new JSONObject(constants);
    }
}
