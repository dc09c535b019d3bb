package hk.ixbenex.voiceime;

public final class R {
  private R() {
  }

  public static final class color {
    public static int ime_bg = 2131099700;

    public static int ime_key = 2131099701;

    public static int ime_key_pressed = 2131099702;

    public static int ime_mic_idle = 2131099703;

    public static int ime_mic_recording = 2131099704;

    public static int ime_text = 2131099705;

    private color() {
    }
  }

  public static final class drawable {
    public static int ime_key_bg = 2131230927;

    public static int ime_mic_idle = 2131230928;

    public static int ime_mic_recording = 2131230929;

    private drawable() {
    }
  }

  public static final class id {
    public static int emoji_picker = 2131296337;

    public static int http_fallback = 2131296355;

    public static int invite_code = 2131296361;

    public static int key_backspace = 2131296364;

    public static int key_emoji = 2131296365;

    public static int key_enter = 2131296366;

    public static int key_settings = 2131296367;

    public static int key_switch = 2131296368;

    public static int mic = 2131296374;

    public static int open_permission = 2131296385;

    public static int privacy = 2131296387;

    public static int punct_comma = 2131296390;

    public static int punct_period = 2131296391;

    public static int punct_question = 2131296392;

    public static int punct_row = 2131296393;

    public static int settings_status = 2131296412;

    public static int status = 2131296423;

    public static int submit = 2131296425;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_settings = 2131492892;

    public static int ime_view = 2131492901;

    private layout() {
    }
  }

  public static final class string {
    public static int app_name = 2131623964;

    public static int key_emoji_cd = 2131623988;

    public static int key_enter = 2131623989;

    public static int key_mic_cd = 2131623990;

    public static int key_settings_cd = 2131623991;

    public static int key_switch = 2131623992;

    public static int settings_http_fallback = 2131623994;

    public static int settings_http_fallback_hint = 2131623995;

    public static int settings_invite_hint = 2131623996;

    public static int settings_not_enabled = 2131623997;

    public static int settings_open_permission = 2131623998;

    public static int settings_privacy = 2131623999;

    public static int settings_remaining = 2131624000;

    public static int settings_submit = 2131624001;

    public static int status_ready = 2131624003;

    private string() {
    }
  }

  public static final class xml {
    public static int method = 2131820544;

    private xml() {
    }
  }
}
