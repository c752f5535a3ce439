package com.pellarex;

public final class R {
    private R() {}

    public static final class drawable {
        public static int circle_green = 2131165316;
        public static int circle_peach = 2131165317;
        public static int circle_pink = 2131165318;
        public static int circle_purple = 2131165319;
        public static int circle_red = 2131165320;
        public static int circle_teal = 2131165321;
        public static int circle_yellow = 2131165322;

        public static int ic_launcher_background = 2131165340;
        public static int ic_launcher_foreground = 2131165341;
        public static int ic_launcher_legacy = 2131165342;

        public static int ic_adopt = 2131165328;
        public static int ic_friends = 2131165338;
        public static int ic_market = 2131165346;
        public static int ic_music = 2131165351;
        public static int ic_pet_placeholder = 2131165352;
        public static int ic_profile = 2131165353;
        public static int ic_shop = 2131165355;
        public static int ic_tasks = 2131165356;

        public static int pet_cat_0 = 2131165430;
        public static int pet_cat_1 = 2131165431;
        public static int pet_cat_2 = 2131165442;
        public static int pet_cat_3 = 2131165443;
        public static int pet_cat_4 = 2131165444;
        public static int pet_cat_5 = 2131165445;
        public static int pet_cat_6 = 2131165446;
        public static int pet_cat_7 = 2131165447;
        public static int pet_cat_8 = 2131165448;
        public static int pet_cat_9 = 2131165449;
        public static int pet_cat_10 = 2131165432;
        public static int pet_cat_11 = 2131165433;
        public static int pet_cat_12 = 2131165434;
        public static int pet_cat_13 = 2131165435;
        public static int pet_cat_14 = 2131165436;
        public static int pet_cat_15 = 2131165437;
        public static int pet_cat_16 = 2131165438;
        public static int pet_cat_17 = 2131165439;
        public static int pet_cat_18 = 2131165440;
        public static int pet_cat_19 = 2131165441;

        public static int pet_dog_0 = 2131165450;
        public static int pet_dog_1 = 2131165451;
        public static int pet_dog_2 = 2131165462;
        public static int pet_dog_3 = 2131165463;
        public static int pet_dog_4 = 2131165464;
        public static int pet_dog_5 = 2131165465;
        public static int pet_dog_6 = 2131165466;
        public static int pet_dog_7 = 2131165467;
        public static int pet_dog_8 = 2131165468;
        public static int pet_dog_9 = 2131165469;
        public static int pet_dog_10 = 2131165452;
        public static int pet_dog_11 = 2131165453;
        public static int pet_dog_12 = 2131165454;
        public static int pet_dog_13 = 2131165455;
        public static int pet_dog_14 = 2131165456;
        public static int pet_dog_15 = 2131165457;
        public static int pet_dog_16 = 2131165458;
        public static int pet_dog_17 = 2131165459;
        public static int pet_dog_18 = 2131165460;
        public static int pet_dog_19 = 2131165461;

        public static int pet_hamster_0 = 2131165470;
        public static int pet_hamster_1 = 2131165471;
        public static int pet_hamster_2 = 2131165482;
        public static int pet_hamster_3 = 2131165483;
        public static int pet_hamster_4 = 2131165484;
        public static int pet_hamster_5 = 2131165485;
        public static int pet_hamster_6 = 2131165486;
        public static int pet_hamster_7 = 2131165487;
        public static int pet_hamster_8 = 2131165488;
        public static int pet_hamster_9 = 2131165489;
        public static int pet_hamster_10 = 2131165472;
        public static int pet_hamster_11 = 2131165473;
        public static int pet_hamster_12 = 2131165474;
        public static int pet_hamster_13 = 2131165475;
        public static int pet_hamster_14 = 2131165476;
        public static int pet_hamster_15 = 2131165477;
        public static int pet_hamster_16 = 2131165478;
        public static int pet_hamster_17 = 2131165479;
        public static int pet_hamster_18 = 2131165480;
        public static int pet_hamster_19 = 2131165481;

        public static int pet_parrot_0 = 2131165490;
        public static int pet_parrot_1 = 2131165491;
        public static int pet_parrot_2 = 2131165502;
        public static int pet_parrot_3 = 2131165503;
        public static int pet_parrot_4 = 2131165504;
        public static int pet_parrot_5 = 2131165505;
        public static int pet_parrot_6 = 2131165506;
        public static int pet_parrot_7 = 2131165507;
        public static int pet_parrot_8 = 2131165508;
        public static int pet_parrot_9 = 2131165509;
        public static int pet_parrot_10 = 2131165492;
        public static int pet_parrot_11 = 2131165493;
        public static int pet_parrot_12 = 2131165494;
        public static int pet_parrot_13 = 2131165495;
        public static int pet_parrot_14 = 2131165496;
        public static int pet_parrot_15 = 2131165497;
        public static int pet_parrot_16 = 2131165498;
        public static int pet_parrot_17 = 2131165499;
        public static int pet_parrot_18 = 2131165500;
        public static int pet_parrot_19 = 2131165501;

        public static int pet_turtle_0 = 2131165530;
        public static int pet_turtle_1 = 2131165531;
        public static int pet_turtle_2 = 2131165542;
        public static int pet_turtle_3 = 2131165543;
        public static int pet_turtle_4 = 2131165544;
        public static int pet_turtle_5 = 2131165545;
        public static int pet_turtle_6 = 2131165546;
        public static int pet_turtle_7 = 2131165547;
        public static int pet_turtle_8 = 2131165548;
        public static int pet_turtle_9 = 2131165549;
        public static int pet_turtle_10 = 2131165532;
        public static int pet_turtle_11 = 2131165533;
        public static int pet_turtle_12 = 2131165534;
        public static int pet_turtle_13 = 2131165535;
        public static int pet_turtle_14 = 2131165536;
        public static int pet_turtle_15 = 2131165537;
        public static int pet_turtle_16 = 2131165538;
        public static int pet_turtle_17 = 2131165539;
        public static int pet_turtle_18 = 2131165540;
        public static int pet_turtle_19 = 2131165541;

        public static int pet_rabbit_0 = 2131165510;
        public static int pet_rabbit_1 = 2131165511;
        public static int pet_rabbit_2 = 2131165522;
        public static int pet_rabbit_3 = 2131165523;
        public static int pet_rabbit_4 = 2131165524;
        public static int pet_rabbit_5 = 2131165525;
        public static int pet_rabbit_6 = 2131165526;
        public static int pet_rabbit_7 = 2131165527;
        public static int pet_rabbit_8 = 2131165528;
        public static int pet_rabbit_9 = 2131165529;
        public static int pet_rabbit_10 = 2131165512;
        public static int pet_rabbit_11 = 2131165513;
        public static int pet_rabbit_12 = 2131165514;
        public static int pet_rabbit_13 = 2131165515;
        public static int pet_rabbit_14 = 2131165516;
        public static int pet_rabbit_15 = 2131165517;
        public static int pet_rabbit_16 = 2131165518;
        public static int pet_rabbit_17 = 2131165519;
        public static int pet_rabbit_18 = 2131165520;
        public static int pet_rabbit_19 = 2131165521;

        public static int bg_chat_input = 2131165305;
        public static int bg_levelup_card = 2131165307;
        public static int bg_input = 2131165306;
        public static int splash_bg = 2131165550;

        private drawable() {}
    }
    public static final class id {
        public static int etUsername = 2131230953, etPassword = 2131230948, btnLogin = 2131230837, btnRegister = 2131230850, etNickname = 2131230947, etStudentId = 2131230952;
        public static int tvPetName = 2131231318, tvPetType = 2131231320, tvLevel = 2131231301, pbHunger = 2131231122, pbHappiness = 2131231120, pbHealth = 2131231121, ivPetImage = 2131231001, btnFeedFood = 2131230831, tvInventoryEmpty = 2131231300, etRemark = 2131230951, btnSaveRemark = 2131230853, rvDialogInventory = 2131231144, btnDeleteFriend = 2131230829, tvFriendUsername = 2131231291;
        public static int rvFriendPets = 2131231146, tvGroupTitle = 2131231293, etMusicSearch = 2131230946, btnMusicSearch = 2131230842, rvMusic = 2131231153, ivPetThumb = 2131231002, tvRequestName = 2131231332, btnAcceptRequest = 2131230815, btnRejectRequest = 2131230851, tvCoins = 2131231272, tvDailyLimit = 2131231274;
        public static int tvFriendName = 2131231288, tvFriendNickname = 2131231289, tvFriendRemark = 2131231290, tvFriendInfo = 2131231287, rvFeedLogs = 2131231145, tvFeedLogEmpty = 2131231279;
        public static int tvAppVersion = 2131231269;
        public static int tvSplashIcon = 2131231335, tvSplashTitle = 2131231338, tvSplashTagline = 2131231337, tvSplashVersion = 2131231339, tvSplashStatus = 2131231336;
        public static int bannerIntimate = 2131230806,rvGrowth = 2131231148,btnAddGrowth = 2131230816,tvGrowthDate = 2131231294,tvGrowthWeight = 2131231296,tvGrowthHeight = 2131231295;
        public static int etGrowthDate = 2131230940,etGrowthWeight = 2131230943,etGrowthHeight = 2131230941,etGrowthNote = 2131230942,tvNewLevel = 2131231314;

        public static int rvMembers = 2131231152, btnInvite = 2131230834;

        public static int cardPetNest = 2131230867, pbFeedLogLoading = 2131231119;
        public static int btnListPet = 2131230836, btnMyQrCode = 2131230843, btnViewFriendPets = 2131230863;

        public static int tvEmpty = 2131231275, tvFeedTime = 2131231280;
        public static int ivPetTypeImage = 2131231003, tvPetStageLabel = 2131231319, tvFeedFeeder = 2131231276;

        public static int rvPetTypes = 2131231157, btnPlaySong = 2131230847;

        public static int tvSongName = 2131231334, tvSongArtist = 2131231333;

        public static int btnTabAll = 2131230860, btnTabAlbums = 2131230859, rvPendingInvites = 2131231155, tvPendingTitle = 2131231317;

        public static int btnCheckin = 2131230824, btnTasks = 2131230861, rvTasks = 2131231160, tvCoinsToday = 2131231273;

        public static int tvTaskName = 2131231340, tvTaskReward = 2131231341, tvTaskStatus = 2131231342, btnClaimTask = 2131230825;

        public static int btnFriends = 2131230832, btnShop = 2131230857, rvPets = 2131231158;

        public static int tvProfileNickname = 2131231325, tvProfileUsername = 2131231327;

        public static int tvIntimateIcon = 2131231297;

        public static int rvLeaderboard = 2131231150, btnNext = 2131230844, btnPrev = 2131230848;

        public static int tvTotalCoins = 2131231343;

        public static int tvLevelUpStar = 2131231302;

        public static int tvMarketCoins = 2131231309;

        public static int btnTts = 2131230862;

        public static int btnScanBack = 2131230854;

        public static int rvChat = 2131231143;

        public static int action_add_friend = 2131230769, action_backpack = 2131230770;
        public static int action_btn_backpack = 2131230778, action_btn_plus = 2131230779;

        public static int fabAi = 2131230957;

        public static int tvNestCoins = 2131231313;

        public static int tvTypeCost = 2131231347;

        public static int rvTransactions = 2131231161;

        public static int rvListings = 2131231151, rvMyListings = 2131231154, tvListingSeller = 2131231306, tvReleasePetName = 2131231331, tvReleaseLucky = 2131231330;
        public static int rvInventory = 2131231149;

        public static int btnSearchSchool = 2131230855;
        public static int llNowPlaying = 2131231016;
        public static int tvNowPlayingTitle = 2131231316, tvNowPlayingArtist = 2131231315;
        public static int tvAlbumName = 2131231268, tvAlbumCount = 2131231267, btnPlayAlbum = 2131230845;

        public static int tvLuckyPoints = 2131231308;
        public static int btnBuyFood = 2131230820, btnCollectCoins = 2131230826, btnAdopt = 2131230819, btnChat = 2131230823;
        public static int tvProfileSchool = 2131231326;
        public static int tvProfileCoins = 2131231322;
        public static int tvProfileGrade = 2131231323;
        public static int tvProfileClass = 2131231321;
        public static int tvProfileLucky = 2131231324;
        public static int btnEditProfile = 2131230830;
        public static int btnPlayPause = 2131230846;
        public static int tvMyListingPetName = 2131231311, tvMyListingPrice = 2131231312;
        public static int etPwLabel = 2131230949, etPwValue = 2131230950;

        public static int barcodeView = 2131230807;
        public static int btnAddParentPw = 2131230817, btnAddToAlbum = 2131230818, btnBuyListing = 2131230821, btnCancelListing = 2131230822;
        public static int btnConfirmAll = 2131230827, btnDeleteAlbum = 2131230828, btnGallery = 2131230833, btnLevelUpClose = 2131230835;
        public static int btnLogout = 2131230838, btnLuckyDraw = 2131230839, btnMarket = 2131230840, btnMusic = 2131230841;
        public static int btnProfile = 2131230849, btnReleaseClose = 2131230852, btnSend = 2131230856, btnShuffle = 2131230858;
        public static int etChatInput = 2131230936, etEditClass = 2131230937, etEditGrade = 2131230938, etEditNickname = 2131230939;
        public static int etListDesc = 2131230944, etListPrice = 2131230945;
        public static int rvFriends = 2131231147, rvPendingReceived = 2131231156, rvShop = 2131231159;
        public static int tvChatMsg = 2131231270, tvChatPetName = 2131231271;
        public static int tvFeedFoodName = 2131231277, tvFeedIcon = 2131231278;
        public static int tvFoodDesc = 2131231281, tvFoodEffect = 2131231282, tvFoodIcon = 2131231283, tvFoodName = 2131231284, tvFoodPrice = 2131231285, tvFoodQty = 2131231286;
        public static int tvGroupInfo = 2131231292;
        public static int tvInvName = 2131231298, tvInvQty = 2131231299;
        public static int tvListingPetName = 2131231303, tvListingPetType = 2131231304, tvListingPrice = 2131231305;
        public static int tvLogin = 2131231307, tvRegister = 2131231328, tvMood = 2131231310, tvReleaseIcon = 2131231329;
        public static int tvTxAmount = 2131231344, tvTxDate = 2131231345, tvTxNote = 2131231346;
        public static int tvTypeDesc = 2131231348, tvTypeLucky = 2131231349, tvTypeName = 2131231350;

        private id() {}
    }
    public static final class layout {
        public static int dialog_list_pet = 2131427399, dialog_parent_password = 2131427400;
        public static int dialog_inventory = 2131427397, dialog_level_up = 2131427398;
        public static int item_chat_pet = 2131427404, item_chat_user = 2131427405, item_feed_log = 2131427406;

        public static int dialog_release = 2131427401;

        public static int dialog_growth = 2131427396, item_growth = 2131427410;

        public static int item_task = 2131427419;

        public static int item_shop = 2131427417;

        public static int activity_friends = 2131427365, activity_tasks = 2131427378, activity_pet_detail = 2131427372;
        public static int activity_leaderboard = 2131427367, activity_shop = 2131427376, activity_coins_ledger = 2131427360;
        public static int activity_profile = 2131427373, activity_marketplace = 2131427370, activity_music = 2131427371;
        public static int activity_adopt = 2131427358;
        public static int item_song = 2131427418;

        public static int item_friend = 2131427408;
        public static int item_listing = 2131427412, item_my_listing = 2131427414;

        public static int action_btn_backpack = 2131427356, action_btn_plus = 2131427357;
        public static int activity_chat = 2131427359, activity_feed_log = 2131427361, activity_friend_pets = 2131427362;
        public static int activity_friend_profile = 2131427363, activity_friend_settings = 2131427364, activity_intimate_group = 2131427366;
        public static int activity_login = 2131427368, activity_main = 2131427369, activity_qr_scan = 2131427374;
        public static int activity_register = 2131427375, activity_splash = 2131427377;
        public static int dialog_edit_profile = 2131427395;
        public static int item_food_inventory = 2131427407, item_friend_request = 2131427409, item_inventory = 2131427411;
        public static int item_music_album = 2131427413, item_pet = 2131427415, item_pet_type = 2131427416;
        public static int item_transaction = 2131427420;

        private layout() {}
    }
    public static final class menu {
        public static int menu_friends = 2131558400, menu_shop = 2131558401;

        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936, ic_launcher_round = 2131623937;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131820575, action_register = 2131820573, action_login = 2131820571, action_logout = 2131820572;
        public static int hint_username = 2131820607, hint_password = 2131820605, hint_nickname = 2131820604, hint_student_id = 2131820606, hint_grade = 2131820603, hint_class = 2131820602;

        public static int nav_friends = 2131820720, nav_profile = 2131820723, nav_shop = 2131820724, nav_market = 2131820722, nav_tasks = 2131820725, nav_coins = 2131820719;
        public static int nav_leaderboard = 2131820721;

        private string() {}
    }

    public static final class xml {
        public static int file_provider_paths = 2132017152;

        private xml() {}
    }

    public static final class style {
        public static int Theme_PellaRex = 2131886713;
        public static int Theme_PellaRex_Splash = 2131886714;
        public static int Theme_PellaRex_WithActionBar = 2131886715;

        private style() {}
    }
}
