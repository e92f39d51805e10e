/*
 * Part of the stand-in for the app's web service (see StubServer): the action table. One line an
 * action: name, operation, table, reply, then the keys the app reads from each row.
 *   operations: list (rows of the caller's neighbourhood, narrowed by the *Id fields sent, by
 *     sKeyword and by ~fields; "My" actions by the caller), count, one (the row the id field names,
 *     else the caller's own), add, upd, del; the rest are in Special.
 *   reply: a = data is an array of rows; s = data is a string (the new id after add, else "Success",
 *     or the first key's value); o / j = one row / rows as JSON text; a leading S answers in the
 *     {"status": ...} shape instead of {"message": ...}.
 *   keys: a name reads the row's column (prefix and case aside), its id, or a column of the row
 *     one of its *id columns points at; NAME{..} / NAME[..] nest an object / array of keys of the
 *     same row, NAME[table/col:..] the rows of table whose col is this row's id (a further /col=x
 *     asks col to equal this row's value x, /col='x the text x: "/folderid='" keeps rows with none;
 *     /col=$unit the caller's unit),
 *     NAME{@col:..} the row col points at, NAME{?col:..} this row only when col is set (else null).
 *   !field: required, refused with MISSING_FIELD when empty; ~field: also narrows a list;
 *   +col=value: set on add (if absent) and on update (@field: the status the field's code names;
 *     $id, $base, $now: the row's id, the server's address, the time);
 *   ^field: refused with IDENTITY_BLACKLISTED when a blacklisted visitor has that identity number;
 *   %col=a|b: only rows whose col is a or b; @me: only the caller's rows; @all: a guard's, committee's
 *     or staff's "My" list holds the whole neighbourhood's rows.
 */
package stubserver;

final class Actions {

    private Actions() {
    }

    static final String TABLE = """
        # sessions and accounts
        Login login user a
        Login2 login2 user a
        wsLogin wslogin user a
        activateROWithExAcc signup user Ss !iPropertyId !sEmail !sPassword
        activateResidentOwnerAcc signup user s !iPropertyId !sEmail !sPassword
        activateResidentOwnerAcc3 signup user a !iPropertyId !sEmail !sPassword
        signupVisitorMember2 signup user a !sEmail !sPassword !sName +role=VISITOR userId token userPhoto
        checkSession2 session - a
        Logout logout - s
        logout logout - s
        getUserLoginProfiles profiles - a
        setSelectedLogin select - Ss
        getAccountSetting setting - a
        resetPassword password user s !sEmail
        updtUserPassword password user s !sNewPassword
        validateEmail validate user a !sEmail
        validateEmail2 validate user So !sEmail exist
        getUser one profile a Name Mobile Telephone Email Sex Nationality IdentityNo Photo CompanyId UnitNo ModifiedTime
        getUser2 one profile a name unit email mobile country nationality idtype idno photo
        updtUser upd user s
        updtUser2 upd user So !sName photo
        updtUserPhoto upd user a !sPhoto
        updtLanguage upd user a !sLanguage
        updtPushNotification add device Ss !sDeviceToken
        updtPushNotificationVisitor add device a !sDeviceToken
        updtGPSLocation upd user s
        getDeviceToken list device a DeviceToken DeviceType
        # neighbourhood, blocks, units, residents
        getNeighbourhoodInfo2 one company So companyName=name companyEmail=email companyTelephone=telephone totalUnit companyAddress=address companyArea=area companyState=state companyCountry=country companyLogo=logo
        updtNeighbourhoodInfo upd company Ss !sCompanyName +name=@sCompanyName +email=@sCompanyEmail +telephone=@sCompanyTelephone +address=@sCompanyAddress +area=@sCompanyArea +state=@sCompanyState +country=@sCompanyCountry
        updtCompany upd company s
        addNeighbourhood add company a Companylogo
        signupNeighbourhood signup company s !sCompanyName !sEmail !sPassword +role=OWNER
        signupAddedNeighbourhood signup company a !iCompanyId !sEmail !sPassword +role=OWNER
        searchNeighbourhoods list company a ~sPropertyType CompanyId CompanyName PropertyType CompanyStatus CompanyTotalUnit hasOwner CompanyLogo
        getNearbyNeighbourhoods list company a ~sState CompanyId CompanyName CompanyArea PropertyType CompanyStatus CompanyTotalUnit hasOwner CompanyLogo
        getRecentVisitNeighbourhoodByDeviceId list company a CompanyId CompanyName CompanyArea PropertyType CompanyStatus CompanyTotalUnit hasOwner CompanyLogo
        getRecentVisitNeighbourhoodByUserId list company a CompanyId CompanyName CompanyArea PropertyType CompanyStatus CompanyTotalUnit hasOwner CompanyLogo
        sendInviteNeighbourhood add invite a !sEmail
        sendBuzzToManagement add buzz s
        getCompanySetting one company a VehicleNo VehicleType Photo
        getNeighbourhoodBlockStreet list block a name id type
        getNeighbourhoodUnits list block a blockStreetId=id type name Unit[unit/blockid:id,propertyid=id,unit]
        getNeighbourhoodUnits2 list unit a unitId unit status occupancyStatus UNIT_OWNER{?ownerid:name,gender,photo,relation,mobile,email} RESIDENTS[profile/unitid:name,gender,photo,relation,mobile,email]
        getUnits2 list block a BlockStreet=name ChildUnit[unit/blockid:PropertyId=id,UnitNo]
        getEmergencyUnitsList2 list block a type units[unit/blockid:propertytype=occupancystatus,propertyId=id,unit]
        getMyUnitNo one unit a unit
        getMyUnitInformation one profile a UnitNo Street UnitBlock Name Mobile
        getMyUnitInfo one unit a unitStatus myRole masterTenantExist hasResident totalMobileUser Resident[profile/unitid:residentId,profileId,name,email,gender,photo,relation,status,activationCode,activationLink] Contact[unitcontact/unitid:contactId,name,shareContact,priority,mobile] Vehicle[totalMobileUser,Vehicle[vehicle/unitid:vehicleId,parkingLot,vehicleType,vehicleNo,accessNo,usingLPR,usingRFID,usingBLE,rfidNo,enable,mobileUser]]
        updtUnitStatus upd unit s !sUnitStatus
        searchUnitResidents list profile a %role=RESIDENT|RESIDENTOWNER|OWNER residentId residentName
        getResident list profile So neighbourhoodId name gender photo unit
        getPendingUnitOwner list profile Sj %status=PENDING residentId name email mobile relation activationCode
        addMyUnitResident add profile So !sName +role=RESIDENT +status=PENDING +activationcode=ACT$id +activationlink=$base/activate.php?code=ACT$id activationLink
        addResident add profile s !sName +role=RESIDENT
        deleteResident del profile s
        deleteResident2 del profile a
        deletePendingResident del profile s
        deletePendingResident2 del profile a
        getActivationCode activation profile So !sCode companyid propertyid occupancy name email mobile exist belongsTo
        validateActivationCode activation profile Ss !sCode
        addUnitContact add unitcontact Ss !sName !sMobile
        deleteUnitContact del unitcontact Ss
        enableGuardView upd profile a
        getMyVehicle one vehicle a vehicleId parkingLot vehicleType vehicleNo accessNo usingLPR usingRFID usingBLE rfidNo enable mobileUser residentId residentName
        updtMyVehicle upd vehicle Ss
        getMyUnassignedBle2User list profile a residentId residentName
        getCommitteeMember2 list committee a fodername foderperiod members[profile/committeeid:name,mobile,gender,position,status,remarks,duration,unit,share,shareUnit,isEmergencyContact,photo]
        getAdminsAndCommittee list profile a %role=OWNER|STAFF name count
        getSecurityCompany2 list securitycompany So companyId=id companyName=name companyRegNo=regno companyTelephone=telephone companyLogo=logo companyLatitude=latitude companyLongitude=longitude companyAddress=address companyArea=area companyPostcode=postcode companyState=state companyCountry=country fullAddress=address guardHouseTel guardHouseTel2
        updtSecurityCompanyInfo upd securitycompany s
        updtSecurityCompanyInfo2 upd securitycompany a !sCompanyName
        getSecurityGuards list profile a %role=SECGUARDHS UserId Name Photo Gender
        getSecurityGuards2 list profile a %role=SECGUARDHS id=userid name gender photo
        getSecurityGuard2 one profile So name gender nationality email mobile position passport=identityno permit photo
        updtSecurityGuard upd profile s
        updtSecurityGuard2 upd profile a !sName
        getCompanyImportantContacts2 one company So CONTACT_FOLDER[contactfolder/companyid:folderId=id,folderName,CONTACT[contact/folderid:contactId,contactName,contactDesc,contactTel=telephone,contactEmail]] CONTACT_ONLY[contact/companyid/folderid=':contactId,contactName,contactDesc,contactTel=telephone,contactEmail]
        getAssistanceNumbers2 list contact Sj name type mobile telephone
        getCompanyImportantDocuments2 list document Sj documentId documentName documentDescription documentType documentFormat documentLink
        getCompanyDocuments list folder So DOCUMENT_FOLDER[folder/companyid:FolderId,FolderName,DOCUMENT[document/folderid:documentId,documentName,documentDescription,documentType,documentFormat,documentLink]] DOCUMENT_ONLY[document/companyid:documentId,documentName,documentDescription,documentType,documentFormat,documentLink]
        getGreetingMessage list greeting Sj subject description logo
        updtGreetingMessage add greetingread Ss
        getCountrys list country a CountryName Nationality
        getTimezone list timezone a name value
        getChecksum checksum - a
        getAppVersion list appversion a ~sPlatform version
        getExtraField list extrafield a FieldId FieldName
        addExtraField add extrafieldvalue s !iFieldId
        getCompanyVisitorPass list visitorpass a id visitorPass parkingLot
        getIadv list ad a advId advType
        # visitors and visits
        addPreVisitor add visitor j +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id !sVisitorName +status=PENDING +regformtype=PRE-REG VisitorId TrackingNo VisitorToken
        addRegularSchedule add visitor a +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id !sVisitorName +status=PENDING +visittype=REGULAR VisitorId TrackingNo VisitorToken
        addVisitor3 add visitor Ss +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id +status=PENDING
        addWalkInVisitor add visitor s +checkin=$now ^sIdentityNo +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id +status=CHECKIN +regformtype=WALK-IN
        addWalkInVisitor4 add visitor a +checkin=$now ^sIdentityNo +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id !sName +status=CHECKIN +regformtype=WALK-IN id visitToken
        addDropOffVisitor add visitor s +checkin=$now +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id +status=CHECKIN +visittype=DROPOFF
        sendInvitationToVisitor3 add visitor a +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id !sName +status=PENDING +regformtype=INVITE qrcode sharelink visitorToken visitorId
        sendInvitationToNeighbour add visitor a +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id !sName +status=PENDING +regformtype=INVITE qrcode sharelink visitorToken visitorId
        sendInvitationtoVisitor add visitor s +visittoken=VT$id +trackingno=TN$id +qrcode=VT$id +sharelink=$base/visit.php?token=VT$id +status=PENDING +regformtype=INVITE
        editVisitor upd visitor Ss
        updtAndCheckinVisitor upd visitor s +checkin=$now +status=CHECKIN
        checkinVisitor upd visitor s +checkin=$now +status=CHECKIN
        checkInVisitor2 upd visitor Ss +checkin=$now +status=CHECKIN
        checkOutVisitor2 upd visitor Ss +status=CHECKOUT +checkout=$now
        checkInOutVisitorSecondEntry upd visitor Ss
        updtVisitorStatus upd visitor s !sStatus +status=@sStatus
        updtVisitorStatus2 upd visitor a !sType +status=@sType
        approveRejectVisitor upd visitor s
        addVisitorPhoto upd visitor s !sPhoto
        updtPersonalNotes upd visitor s
        addVisitorPersonalNotes upd visitor a !sNotes
        createRegularVisitLog add visitlog s !iVisitorId
        notifyVisitorNeighbour upd visitor a +notified=Y
        getVisitor one visitor a id VisitorName RegFormType Sex Nationality ContactNo VisitorEmail IdentityType IdentityNo WithVehicle VehicleType VehicleNo CompanyName Status TrackingNo UserId OwnerName OwnerEmail UnitNo VisitType VisitPurpose CheckinType Photo Remark VisitDate VisitTime DepartDate DepartTime CheckIn CheckOut VisitorToken TotalVisitor qrcode sharelink PersonalNote
        getVisitor2 one visitor a VISITOR{id,name,gender,photo,IDphoto,mobile,email,nationality,IDType,IDNo,withVehicle,vehicleNo,visitToken,EXTRA_FIELD[extrafieldvalue/visitorid:id,title,value]} VISITATION{residentId,residentName,blockstreetId,unitId,unit,regFormType,visitType,visitorType,totalVisitor,visitPurpose,status,visitPass,visitorPassId,invitationLink,qrCode,visitDate,visitTime,departDate,departTime,checkin,checkout,personalNote,checkedInDuration,stayDuration,remark,checkInFootage,BLACKLISTED{?blacklistedby:blacklistedby,blacklistedTime,remark},RECURRING{?startdate:StartDate,EndDate,Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,SundayTime,MondayTime,TuesdayTime,WednesdayTime,ThursdayTime,FridayTime,SaturdayTime}} RESIDENT_DETAIL{residentId,residentName,residentGender,residentMobile,residentEmail,residentPhoto,neighbourhoodId,neighbourhoodName,neighbourhoodAddress,neighbourhoodLatitude,neighbourhoodLongitude}
        getNeighbourVisitor one visitor a Name Status Unit VisitType Gender VisitPurpose Photo Remark VisitDate VisitTime DepartDate DepartTime VisitorToken Notified NotifiedTime
        getVisitors3 list visitor a @me ~sType=status visitorId regFormType visitorType visitorGender visitorName visitorPhoto visitType status visitDate visitTime checkIn checkOut
        getMyVisits2 list visitor a ~sType=status visitorId regFormType visitorType residentName residentGender residentPhoto visitType status qrCode visitDate visitTime checkIn checkOut
        getMyVisitsForVisitor list visitor a ~sStatus=status VisitorId OwnerName VisitDate VisitTime TrackingNo Status OwnerGender Photo
        searchMyVisitsForVisitor list visitor a VisitorId OwnerName VisitDate VisitTime TrackingNo Status OwnerGender Photo
        getMyLatestVisit list visitor a CompanyName CompanyLatitude CompanyLongitude OwnerName VisitDate VisitTime TrackingNo VisitType Mobile Email DepartDate DepartTime
        getAllMyVisitors list visitor a id type name gender mobile photo date neighbourhood
        getInvitedVisitors list visitor a @me ~sVisitDate VisitorId VisitorName VisitDate VisitTime VisitPurpose Status Sex Photo VisitorType
        getInvitationDates list visitor a @me VisitDate
        getNeighbourhoodVisitors list visitor a ~sType=status id name gender photo identityPhoto status identityType identityNo vehicleType vehicleNo visitTime checkIn checkOut checkedInDuration visitorPass visitToken
        getNeighbourhoodVisitorsHistory list visitor a VISITOR{id,name,gender,photo,identityType,identityNo,vehicleType,vehicleNo,checkIn,checkOut,stayDuration,visitorPass,status,identityPhoto} RESIDENT{name,unit}
        getVisitorPreviousVisit2 previous visitor a RESULT VISIT{Visitor_Info{name,id,gender,mobile,identityType,identityNo,identificationPhoto=identityphoto,photo},Visitation_Info{visitorPass,parkingLot,previousVisitDate=visitdate,EXTRA_FIELD[extrafieldvalue/visitorid:id,name,value]}}
        checkVisitorBlacklist blacklist visitor a blacklisted name gender mobile identityType identityNo identificationPhoto photo
        # favourites
        getMyFavouriteLists list favourite a id PERSONAL{name,gender,photo,mobile,email,nationality,identityType,identityNo} VEHICLE{vehicleType,vehicleNo,vehicleColor}
        addMyFavouriteList add favourite a !iVisitorId
        addMyNewFavouriteVisitor add favourite a !sName
        editMyFavouriteList upd favourite a
        updtMyFavouriteList upd favourite a
        deleteMyFavouriteList del favourite a !arrFavouriteId
        # announcements, notifications
        getAnnouncements3 list announcement a announcementId senderId senderName senderGender senderPhoto title content read status postNow postTime shareManagement shareResidentOwner shareResident shareCommittee shareSecurity createdTime modifiedTime
        getAnnouncement3 one announcement a senderId senderName senderGender senderPhoto title content read postNow postTime shareRent status shareManagement shareResidentOwner shareResident shareCommittee shareSecurity createdTime modifiedTime RESIDENT[] LEVEL[] ATTACHMENT[attachment/announcementid:attachmentId,attachmentType,attachmentName,attachmentFile]
        getAnnouncementCount3 count announcement a %read=N count
        addAnnouncement3 add announcement So !sSubject !sMessage +status=A +read=N iAnnouncementId
        editAnnouncement3 upd announcement Ss
        updtAnnouncementStatus2 mark announcement Ss !sStatusType
        addAnnouncementAttachment add attachment Ss !iAnnouncementId
        getNotifications2 list notification a @me id userphoto gender title createdtime content read type typeid senderid
        getNotificationsForVisitor list notification a @me ~sDeviceToken id userphoto gender title createdtime content read type typeid senderid
        updtNotificationStatus mark notification s !sStatusType
        updtNotificationStatusForVisitor mark notification a !sStatusType
        getNotificationCount2 count notification So @me %read=N count
        getNotificationCountForVisitor count notification a @me ~sDeviceToken %read=N count
        sendPushNotification add push a
        sendACSPushNotification add push s
        sendPaymentBuzzToManagement add buzz a buzzedtime
        sendEmailVisitorOneTime add email s
        sendEmailVisitorMultiple add email s
        sendEmailVisitorRegular add email s
        sendEmailCheckInOut add email s
        sendEmailPreRegOneTime add email s
        sendEmailPreRegMultiple add email s
        sendEmailPreRegRegular add email s
        # events
        getEventList events event a eventId eventName eventType eventStatus eventDate eventPhoto participant participate requiredReg regEndDate modifiedtime
        getEventDates list event a date
        getEventDetail event event a Detail[eventId,eventName,eventDesc,eventVenue,eventRemark,eventType,eventPhoto,eventStatus,eventStartDate,eventStartTime,eventEndDate,eventEndTime,recurringDetail,requiredReg,regStart,regEnd,requiredFee,currency,amount,createdId=userid,modifiedtime,createdtime,joined] Participant[participant/eventid/joined='Y:name=username,gender=usergender,mobile=usermobile,email=useremail,photo=userphoto,unit] Attachment[attachment/typeid/type='FILE:attachmentid,attachmentname,attachment,attachmenttype=filetype] Gallery[attachment/typeid/type='GALLERY:attachmentid,attachmentname,attachment,attachmenttype=filetype] Notice[notice/eventid:noticeId,name=username,gender=usergender,photo=userphoto,message,createdtime,attachment[attachment/typeid/type='NOTICE:attachmentid,attachmentname,attachment,attachmenttype=filetype]] Inquiry[inquiry/eventid:inquiryId,name=username,gender=usergender,photo=userphoto,message,createdtime,reply[inquiryreply/inquiryid:name=username,gender=usergender,photo=userphoto,message,createdtime]]
        addEvent add event a !sEventName +eventstatus=A eventId
        EditEvent upd event a
        cancelEvent upd event a +eventstatus=C
        deleteEvent del event a
        responseEvent respond participant a !iEventId !sType
        addEventAttachment add attachment Ss !iTypeId
        deleteEventAttachment del attachment Ss
        getEventNotices list notice a noticeId name gender photo message createdtime attachmentid attachmentname attachmenttype attachment
        addEventNotice add notice a !sMessage noticeId
        addEventInquiry add inquiry a !sMessage
        getEventInquiryReplies list inquiryreply a name gender photo message createdtime
        addEventInquiryResponse add inquiryreply a !sMessage
        # polls
        getPollings2 list polling a pollingId pollingTittle totalResponse pollingStatus expiryDays canVote voted creatorName creatorId
        getPolling2 one polling a pollingId pollingTittle pollingDesc minimumResponse maximunResponse totalResponse winPercentage pollingStatus expiryDays pollingExpiry modifiedtime canVote voted creatorId hasAdmin hasCommittee hasResidentOwner hasResident Questions[question/pollingid:question,answer{?selectedoptionid:selectedOptionId},Options[option/questionid:optionId,option,optionAnswer,optionResponse,responsePercentage]]
        addPolling2 poll polling a !sTitle +pollingstatus=A
        editPolling upd polling a
        cancelPolling upd polling a +pollingstatus=C
        doPolling2 vote vote a !iOptionsId
        countSelectedRecipient count profile a %status=Active count
        # facilities
        getFacilities list facility a id type name description opentime closeTime breakstart breakend closeday personname email contact totalcourt enablebooking deposit advancbookingday autoapproval Remark Maintenence MaintenenceStart MaintenenceEnd allowToBook icon documenttype document photo1 photo2 photo3 photo4 photo5
        getFacilityAvailableSlot list court a courtid courtname CourtChild[slot/courtid:slotid,slotname,isNextDay]
        addBookFacility3 add booking a !iFacilityId !sDate +bookingstatus=P
        getFacilityBooking one booking a facilityid bookingstatus bookingremark bookingdate facilityname facilitytype facilityicon residentname unit slot[bookingslot/bookingid:slotname,courtname,isNextDay] latesttime
        getFacilityBookings list booking a bookingid facilityid bookingstatus bookingremark bookingdate facilityname facilitytype facilityicon residentname unit latesttime slot[bookingslot/bookingid:slotname]
        getMyFacilityBookings list booking a bookingid facilityid bookingstatus bookingremark bookingdate facilityname facilitytype facilityicon latesttime slot[bookingslot/bookingid:slotname,courtname,isNextDay]
        updtBookingStatus upd booking a !sStatus +bookingstatus=@sStatus +bookingremark=@sRemark
        deleteBooking del booking a
        # reports (incidents)
        getIncidents2 list incident a id name priority type isDefectReport
        getReportsByCategory bycategory incident a typeId typeName typeStatus latestReportTime latestUpdateTime count
        getReports2 reports report a reportid caseid incidentname locationremark location reportstatus resolvedtime createdtime
        getReport one report a incidentname incidentid priority locationremark location remark allowshare sharepublic status caseid createdtime reportedby=reportername reporterid type reportattachment[attachment/typeid:attachmentid,attachmenttype,attachmentname,attachment,attachmentdesc] adminremark[remark/reportid:remarkid,adminname=name,admingender=gender,adminphoto=photo,remark,createdtime,attachment[]] progress[progress/reportid:progressid,adminname=name,admingender=gender,adminphoto=photo,type,remark=message,createdtime,attachment[],comments[]] comments[]
        addReport3 add report a !iIncidentId +status=OPEN reportid
        editReport2 upd report Ss
        updtReportStatus2 upd report a !sStatus
        publishReport upd report a
        addReportAttachment add attachment Ss !iTypeId
        addReportAttachment2 add attachment a !iTypeId
        getReportRemarks list remark a remarkid adminname admingender adminphoto remark createdtime attachment
        addReportRemark add remark a !sRemark remarkid
        addReportProgress add progress a !sMessage progressid
        # defects
        getDefectType list defecttype a id type ITEM[defectitem/groupid:id,code,item]
        getDefectReports list ticket a ~sStatus ticketId ticketNo status createdTime modifiedTime closeTime unit name dayTaken dueDate RATING{rating/ticketid:rating,remark,createdTime}
        getMyDefectReports list ticket a ~sStatus ticketId ticketNo status createdTime modifiedTime closeTime unit name dayTaken dueDate RATING{rating/ticketid:rating,remark,createdTime}
        getDefectReportDetail one ticket So ticketNo lotNo unitId unit name relationship dayTaken status requireJointInspection allowOwnerClose createdTime hadLinkedDefect reopened dueDate CASE[defectcase/ticketid:id,type,code,item,remark,location,status,ATTACHMENT[attachment/typeid:attachmentId,attachmentName,attachmentLink=file,attachmentFormat]] JOINT_INSPECTION{hadScheduled,DETAIL{inspection/ticketid:inspectionId,suggestedBy,status,remark,name,gender,photo,createdTime,SCHEDULE[schedule/inspectionid:id,date,status]}} SIGNATURE{signature/ticketid:name,relationship=ownerrelationship,type,remark,createdTime}
        getLinkedDefect list ticket a ticketId ticketNo status createdTime modifiedTime closeTime unit name dayTaken dueDate RATING{rating/ticketid:rating,remark,createdTime}
        addDefectTicket add ticket So +status=OPEN +ticketno=DR$id ticketId
        updtDefectTicketStatus upd ticket Ss !sStatus
        setDefectCompleted upd ticket Ss +status=COMPLETED
        reOpenUnsolvedCase upd ticket So +status=REOPEN ticketId
        addDefectCase add defectcase So !iTicketId caseId
        updtDefectCase upd defectcase Ss
        addDefectAttachment add attachment Ss !iTypeId
        addDefectRating add rating Ss !iTicketId
        addDefectSignature add signature Ss !iTicketId
        addDefectRemark add defectremark a !sRemark
        getDefectRemarks list defectremark a id name gender photo remark createdTime
        addDefectEnquiry add enquiry a !sMessage
        getDefectProgress list enquiry a id name gender photo type status message totalReply createdTime
        addDefectEnquiryReply add enquiryreply a !sMessage
        getEnquiryReply list enquiryreply a id name gender photo message createdTime
        addDefectInspection add inspection a !iTicketId +status=PROPOSED
        approveDefectInspectionSchedule upd inspection a
        getDefectInspectionHistory list inspection a inspectionId suggestedBy status remark name gender photo createdTime SCHEDULE[schedule/inspectionid:id,date,status]
        # emergency and panic
        getMyEmergencyContacts list emergencycontact a type contacts[id,userid,mobile,status,name,gender,userphoto,linktoken,addedfrom,unitno,hasDevices]
        addEmergencyContact add emergencycontact a !sName !sMobile +status=PENDING +linktoken=LT$id emergencyid=id linktoken
        getEmergencyContactInfo one emergencycontact a ResidentId ResidentName ResidentAddress EmergencyContactStatus ResidentPhoto ResidentGender linktoken
        getEmergencyTenantSelection list profile a %role=RESIDENT|RESIDENTOWNER id userid mobile status name gender userphoto selected
        setActiveEmergencyContacts upd emergencycontact s
        responseEmergencyRequest upd emergencycontact a !sStatus
        deleteEmergencyLink del emergencycontact s
        searchAddNeighbourAsEmyContact list profile a %role=RESIDENT|RESIDENTOWNER|OWNER id userid name gender photo unit
        getMyPanicEvents list panic a @all panic{panicId,eventType,location,panicStart} user{name=username,unit,photo=userphoto,gender=usergender}
        getPanicEventDetail2 panic panic a SenderDetail{name=username,gender=usergender,photo=userphoto,mobile=usermobile,unit,unitLatitude,unitLongitude} PanicDetail{location,latitude,longitude,panicStart,panicEnd,acknowledged,acknowledgedType,acknowledgedTime,photo1,photo2,photo3,photo4} Comments[comment/panicid:commenterName,commenterGender,commenterPhoto,comment,commentDate=createdtime,attachment[attachment/commentid:attachmentName,attachmentType,attachmentFile]]
        acknowledgePanicIncident upd panic Ss +acknowledged=Y
        stopPanicAlert upd panic s
        uploadEmergencyPhotos add panic s +eventtype=PANIC +panicstart=$now +acknowledged=N
        getPanicComments2 list comment a commenterName commenterGender commenterPhoto comment commentDate=createdtime attachment[attachment/commentid:attachmentName,attachmentType,attachmentFile]
        addPanicComment2 add comment a !sComment commentId
        addPanicCommentAttachment add attachment a !iCommentId
        # payments and accounts
        getPaymentSubscriptionStatus one company a subscribed buzzed buzzedtime
        getPayments list payment a id paymentdate paymentmonth referenceno unitno invoiceno description remark amount createdtime sharelink
        addPayment add paymentorder a !sAmount paymentid ordernumber serviceid password ghlgateway merchantreturnurl
        addOtherPayment add paymentorder a !sAmount paymentid ordernumber serviceid password merchantreturnurl ghlgateway name mobile custip
        addInvoicePayment2 add paymentorder a !arrInvoices paymentid ordernumber serviceid password merchantreturnurl ghlgateway name mobile email custip
        getMyPaymentHistory list payment a subscribed setupOthPayment paymentDate paidType paymentType referenceNo totalAmount=amount description email accountName bankName accountNo payerName payerEmail invoices[]
        getMyInvoices2 one company a subscribed setupOthPayment status invoices[invoice/companyid/unitid=$unit:accountId,invoiceId=id,invoiceNo,description,balance,invoiceDate,dueDate,status,templateType,invoiceAmount=amount]
        getMyInvoicesSQL one company a subscribed setupOthPayment status invoices[invoice/companyid/unitid=$unit:accountId,invoiceId=id,invoiceNo,description,balance,invoiceDate,dueDate,status,templateType,invoiceAmount=amount]
        getMyInvoice one invoice a invoiceNo description invoiceDate dueDate debtorName debtorAccount billingItem principleAmount invoiceAmount=amount balance webInvoice templateType accountCode maintBilledAmount=amount maintPaidAmount=credit file1 file2 file3 file4 file5 payment[]
        getMyInvoiceSQL one invoice a invoiceNo description invoiceDate dueDate debtorName debtorAccount billingItem principleAmount invoiceAmount=amount balance webInvoice templateType accountCode maintBilledAmount=amount maintPaidAmount=credit file1 file2 file3 file4 file5 payment[]
        getMyInvoicesPayment one company a account[bankaccount/companyid:id,accountName,bankName,bankNo] invoice[invoice/companyid/unitid=$unit:accountId,invoiceId=id,invoiceNo,description,balance,invoiceDate,dueDate,status,templateType,invoiceAmount=amount]
        getMyStatement list statement a name type date html latest
        getMyStatementSQL one unit o accountCode totalAmount items[invoice/unitid:docNo=invoiceno,refNo=id,date=invoicedate,description,debit=amount,credit,balance]
        # door, lift and card access
        getSmartLock one company a Lock[lock/companyid:name,pairingcode,password,serialno,model,type,ACCESSGROUP[accessgroup/lockid:day,fullday,starttime,endtime],BOOKING[lockbooking/lockid:bookingdate,allowEarlyAccess,earlyAccessDuration,bookingtime[starttime,endtime]]] BLE2[ble/companyid:id,name,type,address]
        getVisitorSmartLock one visitor a Lock[lock/companyid=companyid:name,pairingcode,password,serialno,model]
        addResidentEntry add entry Ss
        getBleLiftAcess list block a blockId block=name level[level/blockid:levelId,levelNo,board[channel/levelid:liftId,channelId,boardId,boardAddress,channel]]
        getBleLiftAcessVisitor one visitor a blockId block=unitblock level[level/blockid=blockid:levelId,levelNo,board[channel/levelid:liftId,channelId,boardId,boardAddress,channel]]
        configBleCard list block a blockId block=name level[level/blockid:levelId,levelNo,board[channel/levelid:channel,startId,endId]]
        configBleController list block a blockId block=name lift[lift/blockid:liftId,liftName=name,board[board/liftid:boardId,boardAddress=address,startId,endId]]
        # merchant service (webService/ineighbour.php)
        updateReview add review Ss
        getList list store a
        """;
}
