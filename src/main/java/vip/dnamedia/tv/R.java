package vip.dnamedia.tv;

public final class R {
  private R() {}

  public static final class anim {
    private anim() {}

    public static int fade_in = 0x7f010018;

    public static int fade_out = 0x7f010019;
  }

  public static final class color {
    private color() {}

    public static int dna_black = 0x7f06002f;

    public static int dna_error = 0x7f060030;

    public static int dna_focus_glow = 0x7f060031;

    public static int dna_ink = 0x7f060032;

    public static int dna_outline = 0x7f060033;

    public static int dna_red = 0x7f060034;

    public static int dna_red_bright = 0x7f060035;

    public static int dna_red_deep = 0x7f060036;

    public static int dna_red_dim = 0x7f060037;

    public static int dna_red_soft = 0x7f060038;

    public static int dna_scrim = 0x7f060039;

    public static int dna_scrim_light = 0x7f06003a;

    public static int dna_success = 0x7f06003b;

    public static int dna_surface = 0x7f06003c;

    public static int dna_surface_2 = 0x7f06003d;

    public static int dna_surface_3 = 0x7f06003e;

    public static int dna_text = 0x7f06003f;

    public static int dna_text_dim = 0x7f060040;

    public static int dna_text_muted = 0x7f060041;

    public static int dna_transparent = 0x7f060042;

    public static int dna_warning = 0x7f060043;

    public static int dna_white = 0x7f060044;

    public static int ic_launcher_background = 0x7f060052;

    public static int text_button = 0x7f0600ab;

    public static int text_chip = 0x7f0600ac;

    public static int text_nav = 0x7f0600ad;
  }

  public static final class dimen {
    private dimen() {}

    public static int button_height = 0x7f070051;

    public static int button_padding_h = 0x7f070052;

    public static int button_radius = 0x7f070053;

    public static int card_focus_stroke = 0x7f070054;

    public static int card_gap = 0x7f070055;

    public static int card_genre_height = 0x7f070056;

    public static int card_genre_width = 0x7f070057;

    public static int card_label_height = 0x7f070058;

    public static int card_poster_height = 0x7f070059;

    public static int card_poster_width = 0x7f07005a;

    public static int card_radius = 0x7f07005b;

    public static int card_service_height = 0x7f07005c;

    public static int card_service_width = 0x7f07005d;

    public static int card_wide_height = 0x7f07005e;

    public static int card_wide_width = 0x7f07005f;

    public static int dialog_item_height = 0x7f070067;

    public static int grid_poster_height = 0x7f070090;

    public static int grid_poster_width = 0x7f070091;

    public static int hero_block_height = 0x7f070092;

    public static int hero_height = 0x7f070093;

    public static int hero_text_width = 0x7f070094;

    public static int nav_item_height = 0x7f07018d;

    public static int overscan_horizontal = 0x7f07019d;

    public static int overscan_vertical = 0x7f07019e;

    public static int player_control_size = 0x7f0701a3;

    public static int player_icon_size = 0x7f0701a4;

    public static int row_title_height = 0x7f0701a5;

    public static int text_body = 0x7f0701a6;

    public static int text_caption = 0x7f0701a7;

    public static int text_display = 0x7f0701a8;

    public static int text_eyebrow = 0x7f0701a9;

    public static int text_section = 0x7f0701aa;

    public static int text_title = 0x7f0701ab;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_button = 0x7f08004f;

    public static int bg_button_primary = 0x7f080050;

    public static int bg_card_focus = 0x7f080051;

    public static int bg_card_label = 0x7f080052;

    public static int bg_card_placeholder = 0x7f080053;

    public static int bg_chip = 0x7f080054;

    public static int bg_details_scrim = 0x7f080055;

    public static int bg_dialog = 0x7f080056;

    public static int bg_dialog_item = 0x7f080057;

    public static int bg_hero_scrim = 0x7f080058;

    public static int bg_input = 0x7f080059;

    public static int bg_nav_item = 0x7f08005a;

    public static int bg_panel = 0x7f08005b;

    public static int bg_panel_focus = 0x7f08005c;

    public static int bg_player_control = 0x7f08005d;

    public static int bg_player_scrim = 0x7f08005e;

    public static int bg_rank = 0x7f08005f;

    public static int cine_1 = 0x7f080068;

    public static int cine_2 = 0x7f080069;

    public static int cine_3 = 0x7f08006a;

    public static int ic_audio = 0x7f0800bc;

    public static int ic_bookmark = 0x7f0800bd;

    public static int ic_bookmark_filled = 0x7f0800be;

    public static int ic_check = 0x7f0800c5;

    public static int ic_chevron_right = 0x7f0800c6;

    public static int ic_error = 0x7f0800c7;

    public static int ic_folder = 0x7f0800c8;

    public static int ic_forward_30 = 0x7f0800c9;

    public static int ic_heart = 0x7f0800ca;

    public static int ic_heart_filled = 0x7f0800cb;

    public static int ic_helix = 0x7f0800cc;

    public static int ic_key = 0x7f0800cd;

    public static int ic_logout = 0x7f0800ce;

    public static int ic_movie = 0x7f0800cf;

    public static int ic_pause = 0x7f0800d0;

    public static int ic_person = 0x7f0800d1;

    public static int ic_play = 0x7f0800d2;

    public static int ic_replay_10 = 0x7f0800d3;

    public static int ic_request = 0x7f0800d4;

    public static int ic_search = 0x7f0800d5;

    public static int ic_skip_next = 0x7f0800d6;

    public static int ic_subtitles = 0x7f0800d7;

    public static int ic_tv = 0x7f0800d8;

    public static int ic_users = 0x7f0800d9;

    public static int ic_visibility = 0x7f0800da;

    public static int ic_visibility_off = 0x7f0800db;

    public static int progress_card = 0x7f08011b;

    public static int progress_player = 0x7f08011c;

    public static int splash_background = 0x7f08011d;

    public static int tv_banner = 0x7f080121;
  }

  public static final class font {
    private font() {}

    public static int display = 0x7f090000;

    public static int inter_medium = 0x7f090001;

    public static int inter_regular = 0x7f090002;

    public static int inter_semibold = 0x7f090003;

    public static int sans = 0x7f090005;

    public static int spacegrotesk_medium = 0x7f090006;

    public static int spacegrotesk_semibold = 0x7f090007;
  }

  public static final class id {
    private id() {}

    public static int accountNote = 0x7f0b0031;

    public static int accountStatus = 0x7f0b0032;

    public static int actions = 0x7f0b004c;

    public static int actionsScroll = 0x7f0b004d;

    public static int artwork = 0x7f0b005a;

    public static int backdrop = 0x7f0b0061;

    public static int backdropA = 0x7f0b0062;

    public static int backdropB = 0x7f0b0063;

    public static int boardEmpty = 0x7f0b0071;

    public static int boardList = 0x7f0b0072;

    public static int boardPanel = 0x7f0b0073;

    public static int brand = 0x7f0b007a;

    public static int btnAudio = 0x7f0b0084;

    public static int btnBack = 0x7f0b0085;

    public static int btnForward = 0x7f0b0086;

    public static int btnNext = 0x7f0b0087;

    public static int btnPlayPause = 0x7f0b0088;

    public static int btnRetry = 0x7f0b0089;

    public static int btnRewind = 0x7f0b008a;

    public static int btnSubtitles = 0x7f0b008b;

    public static int btnTogether = 0x7f0b008c;

    public static int buffering = 0x7f0b008d;

    public static int card = 0x7f0b0094;

    public static int chat = 0x7f0b009c;

    public static int chatInput = 0x7f0b009d;

    public static int chip = 0x7f0b00a0;

    public static int chips = 0x7f0b00a1;

    public static int code = 0x7f0b00a7;

    public static int codeLabel = 0x7f0b00a8;

    public static int controls = 0x7f0b00b6;

    public static int count = 0x7f0b00bc;

    public static int displayName = 0x7f0b00db;

    public static int duration = 0x7f0b00e5;

    public static int email = 0x7f0b00ec;

    public static int episodes = 0x7f0b00ef;

    public static int episodesEmpty = 0x7f0b00f0;

    public static int episodesProgress = 0x7f0b00f1;

    public static int episodesTitle = 0x7f0b00f2;

    public static int error = 0x7f0b00f3;

    public static int errorPanel = 0x7f0b00f4;

    public static int errorText = 0x7f0b00f5;

    public static int facts = 0x7f0b012d;

    public static int fallbackTitle = 0x7f0b012f;

    public static int favoriteButton = 0x7f0b0130;

    public static int favorites = 0x7f0b0131;

    public static int favoritesTitle = 0x7f0b0132;

    public static int form = 0x7f0b013c;

    public static int formMessage = 0x7f0b013d;

    public static int formPanel = 0x7f0b013e;

    public static int genres = 0x7f0b0141;

    public static int grid = 0x7f0b0145;

    public static int heroImage = 0x7f0b0163;

    public static int heroKicker = 0x7f0b0164;

    public static int heroMeta = 0x7f0b0165;

    public static int heroOverview = 0x7f0b0166;

    public static int heroText = 0x7f0b0167;

    public static int heroTitle = 0x7f0b0168;

    public static int hint = 0x7f0b016a;

    public static int image = 0x7f0b0175;

    public static int introView = 0x7f0b017e;

    public static int invites = 0x7f0b0180;

    public static int invitesTitle = 0x7f0b0181;

    public static int join = 0x7f0b0185;

    public static int kicker = 0x7f0b0188;

    public static int kindMovie = 0x7f0b0189;

    public static int kindSeries = 0x7f0b018a;

    public static int leave = 0x7f0b01ad;

    public static int listButton = 0x7f0b01b3;

    public static int message = 0x7f0b01c9;

    public static int messageBody = 0x7f0b01ca;

    public static int messageGroup = 0x7f0b01cb;

    public static int meta = 0x7f0b01cc;

    public static int mineCount = 0x7f0b01ce;

    public static int mineEmpty = 0x7f0b01cf;

    public static int mineList = 0x7f0b01d0;

    public static int minePanel = 0x7f0b01d1;

    public static int myList = 0x7f0b01d5;

    public static int myListTitle = 0x7f0b01d6;

    public static int nav = 0x7f0b01d7;

    public static int navAccount = 0x7f0b01d8;

    public static int navBar = 0x7f0b01d9;

    public static int navHome = 0x7f0b01da;

    public static int navMovies = 0x7f0b01db;

    public static int navRequests = 0x7f0b01dc;

    public static int navSearch = 0x7f0b01dd;

    public static int navServices = 0x7f0b01de;

    public static int navShows = 0x7f0b01df;

    public static int navTogether = 0x7f0b01e0;

    public static int note = 0x7f0b01e9;

    public static int openRequests = 0x7f0b01f2;

    public static int overview = 0x7f0b01f4;

    public static int password = 0x7f0b01fb;

    public static int people = 0x7f0b01ff;

    public static int peopleTitle = 0x7f0b0200;

    public static int pick = 0x7f0b0202;

    public static int playBadge = 0x7f0b0204;

    public static int playButton = 0x7f0b0205;

    public static int playHint = 0x7f0b0206;

    public static int playerRoot = 0x7f0b020b;

    public static int playerSubtitle = 0x7f0b020c;

    public static int playerTitle = 0x7f0b020d;

    public static int playerView = 0x7f0b020e;

    public static int position = 0x7f0b0211;

    public static int poster = 0x7f0b0213;

    public static int primary = 0x7f0b0214;

    public static int progress = 0x7f0b0215;

    public static int publicEmpty = 0x7f0b0218;

    public static int publicRooms = 0x7f0b0219;

    public static int query = 0x7f0b021a;

    public static int quick1 = 0x7f0b021b;

    public static int quick2 = 0x7f0b021c;

    public static int quick3 = 0x7f0b021d;

    public static int rank = 0x7f0b021f;

    public static int ready = 0x7f0b0221;

    public static int reqNotes = 0x7f0b0224;

    public static int reqTitle = 0x7f0b0225;

    public static int reqYear = 0x7f0b0226;

    public static int resultsLabel = 0x7f0b0227;

    public static int roomStatus = 0x7f0b022c;

    public static int rooms = 0x7f0b022d;

    public static int roomsEmpty = 0x7f0b022e;

    public static int row = 0x7f0b022f;

    public static int rowAction = 0x7f0b0230;

    public static int rowGrid = 0x7f0b0231;

    public static int rowKicker = 0x7f0b0232;

    public static int rowMeta = 0x7f0b0233;

    public static int rowStatus = 0x7f0b0234;

    public static int rowTitle = 0x7f0b0235;

    public static int rows = 0x7f0b0239;

    public static int scroll = 0x7f0b023d;

    public static int seasons = 0x7f0b024c;

    public static int secondaryButton = 0x7f0b024d;

    public static int seekBar = 0x7f0b024f;

    public static int seekToast = 0x7f0b0250;

    public static int send = 0x7f0b0253;

    public static int seriesLabel = 0x7f0b0256;

    public static int seriesSection = 0x7f0b0257;

    public static int serviceArt = 0x7f0b0258;

    public static int serviceCount = 0x7f0b0259;

    public static int serviceKicker = 0x7f0b025a;

    public static int serviceTitle = 0x7f0b025b;

    public static int signIn = 0x7f0b0262;

    public static int signOut = 0x7f0b0263;

    public static int startRoom = 0x7f0b0276;

    public static int state = 0x7f0b0278;

    public static int stateErrorGroup = 0x7f0b0279;

    public static int stateMessage = 0x7f0b027a;

    public static int stateProgress = 0x7f0b027b;

    public static int stateRetry = 0x7f0b027c;

    public static int stateRoot = 0x7f0b027d;

    public static int stateSecondary = 0x7f0b027e;

    public static int status = 0x7f0b0281;

    public static int streamInfo = 0x7f0b0284;

    public static int streamingName = 0x7f0b0285;

    public static int streamingStatus = 0x7f0b0286;

    public static int submit = 0x7f0b0288;

    public static int subtitle = 0x7f0b028a;

    public static int synopsis = 0x7f0b028d;

    public static int synopsisBlock = 0x7f0b028e;

    public static int tagline = 0x7f0b029d;

    public static int ticker = 0x7f0b02a4;

    public static int title = 0x7f0b02a6;

    public static int togetherButton = 0x7f0b02ac;

    public static int togglePassword = 0x7f0b02ae;

    public static int upNext = 0x7f0b02ba;

    public static int upNextLabel = 0x7f0b02bb;

    public static int version = 0x7f0b02bd;

    public static int watched = 0x7f0b02c9;

    public static int wordmark = 0x7f0b02cd;

    public static int wordmarkDna = 0x7f0b02ce;

    public static int wordmarkMark = 0x7f0b02cf;

    public static int wordmarkMedia = 0x7f0b02d0;
  }

  public static final class layout {
    private layout() {}

    public static int activity_account = 0x7f0e001c;

    public static int activity_browse = 0x7f0e001d;

    public static int activity_details = 0x7f0e001e;

    public static int activity_home = 0x7f0e001f;

    public static int activity_intro = 0x7f0e0020;

    public static int activity_login = 0x7f0e0021;

    public static int activity_player = 0x7f0e0022;

    public static int activity_requests = 0x7f0e0023;

    public static int activity_room = 0x7f0e0024;

    public static int activity_search = 0x7f0e0025;

    public static int activity_service = 0x7f0e0026;

    public static int activity_services = 0x7f0e0027;

    public static int activity_together = 0x7f0e0028;

    public static int item_card_genre = 0x7f0e0036;

    public static int item_card_poster = 0x7f0e0037;

    public static int item_card_ranked = 0x7f0e0038;

    public static int item_card_service = 0x7f0e0039;

    public static int item_card_wide = 0x7f0e003a;

    public static int item_chip = 0x7f0e003b;

    public static int item_request_row = 0x7f0e003c;

    public static int item_room_row = 0x7f0e003d;

    public static int item_row = 0x7f0e003e;

    public static int item_season_chip = 0x7f0e003f;

    public static int view_nav = 0x7f0e008f;

    public static int view_state = 0x7f0e0090;

    public static int view_wordmark = 0x7f0e0091;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0f0000;

    public static int ic_launcher_foreground = 0x7f0f0001;

    public static int ic_launcher_round = 0x7f0f0002;
  }

  public static final class raw {
    private raw() {}

    public static int dna_ident = 0x7f110000;
  }

  public static final class string {
    private string() {}

    public static int account_connected = 0x7f12001b;

    public static int account_dna = 0x7f12001c;

    public static int account_favorites = 0x7f12001d;

    public static int account_items = 0x7f12001e;

    public static int account_membership = 0x7f12001f;

    public static int account_my_list = 0x7f120020;

    public static int account_not_connected = 0x7f120021;

    public static int account_sign_out_body = 0x7f120022;

    public static int account_streaming = 0x7f120023;

    public static int account_title = 0x7f120024;

    public static int account_version = 0x7f120025;

    public static int app_name = 0x7f120027;

    public static int brand_dna = 0x7f120028;

    public static int brand_media = 0x7f120029;

    public static int brand_tagline = 0x7f12002a;

    public static int browse_all = 0x7f12002b;

    public static int browse_count = 0x7f12002c;

    public static int browse_count_in_genre = 0x7f12002d;

    public static int browse_count_one = 0x7f12002e;

    public static int browse_empty = 0x7f12002f;

    public static int browse_empty_body = 0x7f120030;

    public static int browse_genre_all = 0x7f120031;

    public static int browse_kicker_movies = 0x7f120032;

    public static int browse_kicker_shows = 0x7f120033;

    public static int browse_movies_title = 0x7f120034;

    public static int browse_shows_title = 0x7f120035;

    public static int browse_sort_name = 0x7f120036;

    public static int browse_sort_rating = 0x7f120037;

    public static int browse_sort_recent = 0x7f120038;

    public static int details_episodes = 0x7f120040;

    public static int details_eyebrow_episode = 0x7f120041;

    public static int details_eyebrow_film = 0x7f120042;

    public static int details_eyebrow_series = 0x7f120043;

    public static int details_favorite = 0x7f120044;

    public static int details_favorited = 0x7f120045;

    public static int details_in_my_list = 0x7f120046;

    public static int details_my_list = 0x7f120047;

    public static int details_needs_account = 0x7f120048;

    public static int details_no_episodes = 0x7f120049;

    public static int details_no_overview = 0x7f12004a;

    public static int details_opening_room = 0x7f12004b;

    public static int details_play = 0x7f12004c;

    public static int details_play_from_start = 0x7f12004d;

    public static int details_play_next = 0x7f12004e;

    public static int details_rating = 0x7f12004f;

    public static int details_resume = 0x7f120050;

    public static int details_resume_from = 0x7f120051;

    public static int details_room_failed = 0x7f120052;

    public static int details_seasons = 0x7f120053;

    public static int details_series_status_continuing = 0x7f120054;

    public static int details_series_status_ended = 0x7f120055;

    public static int details_synopsis = 0x7f120056;

    public static int details_up_next = 0x7f120057;

    public static int details_watch_together = 0x7f120058;

    public static int details_watched = 0x7f120059;

    public static int hero_featured_film = 0x7f12008e;

    public static int hero_featured_series = 0x7f12008f;

    public static int hero_more_info = 0x7f120090;

    public static int hero_play = 0x7f120091;

    public static int hero_resume = 0x7f120092;

    public static int hero_watched = 0x7f120093;

    public static int home_empty = 0x7f120094;

    public static int home_empty_body = 0x7f120095;

    public static int home_loading = 0x7f120096;

    public static int intro_skip_hint = 0x7f120097;

    public static int login_button = 0x7f1200be;

    public static int login_email_hint = 0x7f1200bf;

    public static int login_footer = 0x7f1200c0;

    public static int login_hide_password = 0x7f1200c1;

    public static int login_missing_email = 0x7f1200c2;

    public static int login_missing_password = 0x7f1200c3;

    public static int login_password_hint = 0x7f1200c4;

    public static int login_session_expired = 0x7f1200c5;

    public static int login_show_password = 0x7f1200c6;

    public static int login_signing_in = 0x7f1200c7;

    public static int login_subtitle = 0x7f1200c8;

    public static int login_tagline = 0x7f1200c9;

    public static int login_title = 0x7f1200ca;

    public static int nav_account = 0x7f1200cb;

    public static int nav_home = 0x7f1200cc;

    public static int nav_movies = 0x7f1200cd;

    public static int nav_requests = 0x7f1200ce;

    public static int nav_search = 0x7f1200cf;

    public static int nav_services = 0x7f1200d0;

    public static int nav_shows = 0x7f1200d1;

    public static int nav_sign_out = 0x7f1200d2;

    public static int nav_signed_in_as = 0x7f1200d3;

    public static int nav_together = 0x7f1200d4;

    public static int player_audio = 0x7f1200d6;

    public static int player_back = 0x7f1200d7;

    public static int player_buffering = 0x7f1200d8;

    public static int player_error_format = 0x7f1200d9;

    public static int player_error_generic = 0x7f1200da;

    public static int player_error_network = 0x7f1200db;

    public static int player_forward = 0x7f1200dc;

    public static int player_hd = 0x7f1200dd;

    public static int player_loading = 0x7f1200de;

    public static int player_method_direct = 0x7f1200df;

    public static int player_method_transcode = 0x7f1200e0;

    public static int player_next = 0x7f1200e1;

    public static int player_pause = 0x7f1200e2;

    public static int player_play = 0x7f1200e3;

    public static int player_restart = 0x7f1200e4;

    public static int player_retry = 0x7f1200e5;

    public static int player_rewind = 0x7f1200e6;

    public static int player_subtitles = 0x7f1200e7;

    public static int player_subtitles_off = 0x7f1200e8;

    public static int player_together = 0x7f1200e9;

    public static int player_together_failed = 0x7f1200ea;

    public static int player_up_next = 0x7f1200eb;

    public static int requests_back = 0x7f1200ec;

    public static int requests_backed = 0x7f1200ed;

    public static int requests_failed = 0x7f1200ee;

    public static int requests_including_you = 0x7f1200ef;

    public static int requests_kind_movie = 0x7f1200f0;

    public static int requests_kind_series = 0x7f1200f1;

    public static int requests_missing_title = 0x7f1200f2;

    public static int requests_most = 0x7f1200f3;

    public static int requests_most_body = 0x7f1200f4;

    public static int requests_most_empty = 0x7f1200f5;

    public static int requests_needs_account = 0x7f1200f6;

    public static int requests_new = 0x7f1200f7;

    public static int requests_notes_hint = 0x7f1200f8;

    public static int requests_requested_by = 0x7f1200f9;

    public static int requests_requested_by_many = 0x7f1200fa;

    public static int requests_sending = 0x7f1200fb;

    public static int requests_sent = 0x7f1200fc;

    public static int requests_status_approved = 0x7f1200fd;

    public static int requests_status_declined = 0x7f1200fe;

    public static int requests_status_fulfilled = 0x7f1200ff;

    public static int requests_status_pending = 0x7f120100;

    public static int requests_submit = 0x7f120101;

    public static int requests_subtitle = 0x7f120102;

    public static int requests_title = 0x7f120103;

    public static int requests_title_hint = 0x7f120104;

    public static int requests_year_hint = 0x7f120105;

    public static int requests_yours = 0x7f120106;

    public static int requests_yours_count = 0x7f120107;

    public static int requests_yours_empty = 0x7f120108;

    public static int room_chat = 0x7f120109;

    public static int room_chat_empty = 0x7f12010a;

    public static int room_chat_hint = 0x7f12010b;

    public static int room_chat_host = 0x7f12010c;

    public static int room_chat_viewer = 0x7f12010d;

    public static int room_chat_you = 0x7f12010e;

    public static int room_code_label = 0x7f12010f;

    public static int room_end = 0x7f120110;

    public static int room_everyone_streams = 0x7f120111;

    public static int room_host = 0x7f120112;

    public static int room_host_left = 0x7f120113;

    public static int room_hosting = 0x7f120114;

    public static int room_in_the_room = 0x7f120115;

    public static int room_join_playback = 0x7f120116;

    public static int room_leave = 0x7f120117;

    public static int room_names_note = 0x7f120118;

    public static int room_not_ready = 0x7f120119;

    public static int room_nothing_loaded = 0x7f12011a;

    public static int room_only_host = 0x7f12011b;

    public static int room_people = 0x7f12011c;

    public static int room_pick = 0x7f12011d;

    public static int room_pick_body = 0x7f12011e;

    public static int room_pick_short = 0x7f12011f;

    public static int room_private = 0x7f120120;

    public static int room_public = 0x7f120121;

    public static int room_quick_brb = 0x7f120122;

    public static int room_quick_brb_full = 0x7f120123;

    public static int room_quick_break5 = 0x7f120124;

    public static int room_quick_doorbell = 0x7f120125;

    public static int room_quick_pause = 0x7f120126;

    public static int room_quick_pause_full = 0x7f120127;

    public static int room_quick_play = 0x7f120128;

    public static int room_quick_ready = 0x7f120129;

    public static int room_quick_restroom = 0x7f12012a;

    public static int room_quick_resume = 0x7f12012b;

    public static int room_quick_smoke = 0x7f12012c;

    public static int room_quick_snack = 0x7f12012d;

    public static int room_ready = 0x7f12012e;

    public static int room_ready_states = 0x7f12012f;

    public static int room_resume_together = 0x7f120130;

    public static int room_saved_position = 0x7f120131;

    public static int room_send = 0x7f120132;

    public static int room_start_watching = 0x7f120133;

    public static int room_state_getting_ready = 0x7f120134;

    public static int room_state_ready = 0x7f120135;

    public static int room_sync_catching_up = 0x7f120136;

    public static int room_sync_host = 0x7f120137;

    public static int room_sync_in_sync = 0x7f120138;

    public static int room_sync_viewer = 0x7f120139;

    public static int room_sync_viewer_paused = 0x7f12013a;

    public static int room_sync_waiting = 0x7f12013b;

    public static int room_up_next = 0x7f12013c;

    public static int room_viewer = 0x7f12013d;

    public static int room_waiting_host = 0x7f12013e;

    public static int room_waiting_host_body = 0x7f12013f;

    public static int room_you = 0x7f120140;

    public static int row_continue = 0x7f120141;

    public static int row_genres = 0x7f120142;

    public static int row_see_all = 0x7f120143;

    public static int search_genres = 0x7f120144;

    public static int search_hint = 0x7f120145;

    public static int search_no_results = 0x7f120147;

    public static int search_no_results_body = 0x7f120148;

    public static int search_open_requests = 0x7f120149;

    public static int search_prompt = 0x7f12014a;

    public static int search_results_for = 0x7f12014b;

    public static int service_count = 0x7f12014c;

    public static int service_everything = 0x7f12014d;

    public static int service_note = 0x7f12014e;

    public static int service_recent = 0x7f12014f;

    public static int service_recent_kicker = 0x7f120150;

    public static int service_totals = 0x7f120151;

    public static int service_trending = 0x7f120152;

    public static int service_trending_kicker = 0x7f120153;

    public static int services_empty = 0x7f120154;

    public static int services_kicker = 0x7f120155;

    public static int services_subtitle = 0x7f120156;

    public static int services_title = 0x7f120157;

    public static int state_back = 0x7f120158;

    public static int state_exit_hint = 0x7f120159;

    public static int state_loading = 0x7f12015a;

    public static int state_offline = 0x7f12015b;

    public static int state_retry = 0x7f12015c;

    public static int state_sign_in_again = 0x7f12015d;

    public static int together_accept = 0x7f12015f;

    public static int together_code_failed = 0x7f120160;

    public static int together_code_hint = 0x7f120161;

    public static int together_empty = 0x7f120162;

    public static int together_ended = 0x7f120163;

    public static int together_ended_body = 0x7f120164;

    public static int together_hosted_by = 0x7f120165;

    public static int together_in_room = 0x7f120166;

    public static int together_invitations = 0x7f120167;

    public static int together_invite_body = 0x7f120168;

    public static int together_invite_title = 0x7f120169;

    public static int together_join = 0x7f12016a;

    public static int together_join_failed = 0x7f12016b;

    public static int together_join_public = 0x7f12016c;

    public static int together_kicker = 0x7f12016d;

    public static int together_lobby = 0x7f12016e;

    public static int together_needs_account = 0x7f12016f;

    public static int together_open_room = 0x7f120170;

    public static int together_paused = 0x7f120171;

    public static int together_playing_now = 0x7f120172;

    public static int together_public_empty = 0x7f120173;

    public static int together_public_open = 0x7f120174;

    public static int together_public_rooms = 0x7f120175;

    public static int together_public_unavailable = 0x7f120176;

    public static int together_resume_room = 0x7f120177;

    public static int together_start = 0x7f120178;

    public static int together_starting = 0x7f120179;

    public static int together_subtitle = 0x7f12017a;

    public static int together_title = 0x7f12017b;

    public static int together_untitled = 0x7f12017c;

    public static int together_visibility_private = 0x7f12017d;

    public static int together_visibility_public = 0x7f12017e;

    public static int together_visibility_title = 0x7f12017f;

    public static int together_your_rooms = 0x7f120180;
  }

  public static final class style {
    private style() {}

    public static int DnaDialog = 0x7f1300a1;

    public static int DnaWindowAnimation = 0x7f1300a2;

    public static int Text_Body = 0x7f1300de;

    public static int Text_Caption = 0x7f1300df;

    public static int Text_DialogItem = 0x7f1300e0;

    public static int Text_DialogTitle = 0x7f1300e1;

    public static int Text_Display = 0x7f1300e2;

    public static int Text_Eyebrow = 0x7f1300e3;

    public static int Text_Section = 0x7f1300e4;

    public static int Text_Title = 0x7f1300e5;

    public static int Text_Wordmark = 0x7f1300e6;

    public static int Text_WordmarkSub = 0x7f1300e7;

    public static int Theme_DnaTv = 0x7f130153;

    public static int Theme_DnaTv_Player = 0x7f130154;

    public static int Theme_DnaTv_Splash = 0x7f130155;

    public static int Widget_DnaTv = 0x7f1301b5;

    public static int Widget_DnaTv_Button = 0x7f1301b6;

    public static int Widget_DnaTv_Button_Primary = 0x7f1301b7;

    public static int Widget_DnaTv_Chip = 0x7f1301b8;

    public static int Widget_DnaTv_EditText = 0x7f1301b9;

    public static int Widget_DnaTv_NavItem = 0x7f1301ba;

    public static int Widget_DnaTv_Panel = 0x7f1301bb;

    public static int Widget_DnaTv_PlayerControl = 0x7f1301bc;

    public static int Widget_DnaTv_TextView = 0x7f1301bd;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 0x7f160000;
  }
}
