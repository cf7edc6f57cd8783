package me.melrarex.loto;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class LanguageManager {
    private final LotoPlugin plugin;
    private final Map<String, YamlConfiguration> languages = new HashMap<>();
    private String defaultLang;

    public LanguageManager(LotoPlugin plugin) {
        this.plugin = plugin;
        loadLanguages();
    }

    public void loadLanguages() {
        languages.clear();
        defaultLang = plugin.getConfig().getString("settings.default-language", "vi_vn").toLowerCase();

        File langFolder = new File(plugin.getDataFolder(), "lang");
        if (!langFolder.exists()) {
            langFolder.mkdirs();
        }

        // Luôn đảm bảo file ngôn ngữ mặc định có trên máy người dùng
        saveDefaultLangFile("vi_vn.yml");
        saveDefaultLangFile("en_us.yml"); 

        // Tự động quét toàn bộ thư mục lang để nạp tất cả file có đuôi .yml
        File[] files = langFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().endsWith(".yml")) {
                    String langName = file.getName().replace(".yml", "").toLowerCase();
                    YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                    languages.put(langName, config);
                }
            }
        }
        plugin.getLogger().info("Đã nạp thành công " + languages.size() + " ngôn ngữ!");
    }

    private void saveDefaultLangFile(String fileName) {
        File file = new File(plugin.getDataFolder() + "/lang", fileName);
        if (!file.exists()) {
            plugin.saveResource("lang/" + fileName, false);
        }
    }

    public String getMsg(CommandSender sender, String key) {
        String langCode = defaultLang;

        // Tự động nhận diện ngôn ngữ của Player theo locale của client
        boolean autoDetect = plugin.getConfig().getBoolean("settings.auto-detect-language", true);
        if (autoDetect && sender instanceof Player player) {
            String playerLocale = player.getLocale().toLowerCase(); // VD: "en_us", "vi_vn", "ja_jp"
            if (languages.containsKey(playerLocale)) {
                langCode = playerLocale; // Khớp đúng file ngôn ngữ của họ
            }
        }

        YamlConfiguration langConfig = languages.get(langCode);
        if (langConfig == null) {
            return ChatColor.RED + "Lỗi: Không tìm thấy file " + langCode + ".yml";
        }

        String message = langConfig.getString(key);
        
        // Dự phòng: Nếu trong file ngôn ngữ đó thiếu từ khóa này, lấy từ ngôn ngữ mặc định để tránh lỗi trống chat
        if (message == null) {
            if (!langCode.equals(defaultLang) && languages.containsKey(defaultLang)) {
                message = languages.get(defaultLang).getString(key);
            }
            if (message == null) return ChatColor.RED + "Lỗi: Thiếu key '" + key + "' trong file ngôn ngữ.";
        }

        String prefix = plugin.getConfig().getString("prefix", "&a&l[Lô Tô] &f");
        return ChatColor.translateAlternateColorCodes('&', message.replace("%prefix%", prefix));
    }
}
