// Part of the backend stand-in (see Backend), written for this project: launch, main and account routes.
package backend;

import backend.Backend.Company;
import backend.Backend.Fail;
import backend.Backend.Raw;
import backend.Backend.Req;
import backend.Backend.User;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Launch chain, main screen, Mine tab and account screens: the rules text and agreement pages, welcome, ad and
 * guide pages, the latest version, the chat-service media, user info, the personal bank-card check, phone and
 * password changes and the identity confirmation after registration. Content is seeded from stubs/data/app.json;
 * this area's per-user state (identity details, bank reserved phone, last bank-check failure) lives in this object,
 * so a reset renews it. Bank-card recognition reads the card number with tesseract (see Ocr). (Identity,
 * real-person and face checks, settings and uploads are other areas' routes.)
 */
final class AppRoutes {

    private final Backend b;
    private final JsonObject data;
    /** By user id: identity details from confirmPersonInfo (sex, birth, address, ...). */
    private final Map<String, Map<String, String>> identity = new HashMap<>();
    /** By user id: the reserved phone of the checked bank card. */
    private final Map<String, String> bankPhone = new HashMap<>();
    /** By user id: why the last bank-card check failed. */
    private final Map<String, String> bankFail = new HashMap<>();

    private AppRoutes(Backend b) {
        this.b = b;
        JsonObject seeded = b.load("app.json", JsonObject.class);
        data = seeded == null ? new JsonObject() : seeded;
    }

    static void register(Backend b) {
        AppRoutes r = new AppRoutes(b);
        b.on("/main/getUserSecurity", r::userSecurity);
        b.on("/main/openPages", req -> Backend.obj("data", r.data.get("openPages")));
        b.on("/main/regAgreement", req -> r.page("regAgreement"));
        b.on("/main/regSecurity", req -> r.page("regSecurity"));
        b.on("/chatbot/index", req -> r.page("chatbot"));
        b.on("/main/latestVersion", r::latestVersion);
        b.on("/main/getMediaByCode", r::mediaByCode);
        b.on("/user/getUserInfo", r::userInfo);
        b.on("/user/getMyCompanyNum", r::companyNum);
        b.on("/user/getBankAndPhone", r::bankAndPhone);
        b.on("/user/getPersonAuthFailOfMsg", r::authFailMsg);
        b.on("/user/launchBankAuth", r::launchBankAuth);
        b.on("/user/bizAlyOCR", r::bankCardOcr);
        b.on("/user/confirmPersonInfo", r::confirmPersonInfo);
        b.on("/user/modLoginMobile", r::modLoginMobile);
        b.on("/user/editPsw", r::editPsw);
    }

    private String text(String key) {
        JsonElement e = data.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private Raw page(String key) {
        return Raw.html(text(key));
    }

    /** RuleResponse: security is JSON text whose "data" is the rules HTML. */
    private Object userSecurity(Req req) {
        return Backend.obj("security", b.gson.toJson(Backend.obj("data", text("security"))));
    }

    /** VersionResponse: isUpdate 1 when the stored latest version is newer than the app's version param. */
    private Object latestVersion(Req req) {
        JsonObject latest = data.getAsJsonObject("version");
        String current = req.param("version");
        boolean newer = latest != null && compareVersions(latest.get("appVersion").getAsString(), current) > 0;
        return Backend.obj("isUpdate", newer ? 1 : 0, "data", latest);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(number(x, i), number(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private static int number(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** GetServiceResponse: the media configured for CODE (none for an unknown code). */
    private Object mediaByCode(Req req) throws Fail {
        String code = req.need("CODE", "媒体编号不能为空");
        JsonObject medias = data.getAsJsonObject("medias");
        JsonElement list = medias == null ? null : medias.get(code);
        return Backend.obj("Medias", list == null ? new JsonObject[0] : list);
    }

    /** UserInfoResponse (isElectCertOpen is the personal e-seal: 0 none, 1 passed, 2 in review). */
    private Object userInfo(Req req) throws Fail {
        User u = req.user();
        Map<String, String> id = identity.getOrDefault(u.id, new HashMap<String, String>());
        return Backend.obj("userInfo", Backend.obj(
                "isElectCertOpen", u.isElectCertOpen,
                "isRealNameAuth", u.isRealNameAuth,
                "isBankAccountAuth", u.isBankAccountAuth,
                "trueName", u.trueName,
                "mobile", u.phone,
                "certNo", u.certNo,
                "address", id.get("ADDR"),
                "sex", id.get("SEX"),
                "birthday", id.get("BIRTH"),
                "certStartDate", id.get("CERTSTARTDATE"),
                "certEndDate", id.get("CERTENDDATE")));
    }

    /** The number of companies the user has added. */
    private Object companyNum(Req req) throws Fail {
        User u = req.user();
        int n = 0;
        synchronized (b.companies) {
            for (Company c : b.companies.values()) {
                if (u.id.equals(c.userId)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** InfosResponse: the checked card and its reserved phone, or the login phone before any check. */
    private Object bankAndPhone(Req req) throws Fail {
        User u = req.user();
        String phone = bankPhone.get(u.id);
        return Backend.obj("phone", phone == null ? u.phone : phone, "bankCardNo", u.bankCardNo);
    }

    /** TipsResponse: why the last bank-card check failed, or the general hint. */
    private Object authFailMsg(Req req) throws Fail {
        User u = req.user();
        String fail = bankFail.get(u.id);
        return Backend.obj("tips", fail == null ? text("bankAuthTip") : "上次认证未通过：" + fail);
    }

    /** Personal bank-card check: name and ID must be the user's verified ones, the card number must pass the Luhn
     *  check and the reserved phone must be a mobile number. A failure is kept for getPersonAuthFailOfMsg. */
    private Object launchBankAuth(Req req) throws Fail {
        User u = req.user();
        if (u.isRealNameAuth != 1) {
            throw new Fail("请先完成实名认证");
        }
        String name = req.need("NAME", "姓名不能为空");
        String idNo = req.need("IDCARDNO", "身份证号不能为空");
        String card = req.need("BANKCARDNO", "请输入银行卡号").replace(" ", "");
        String phone = req.need("RESERVEDMOBILE", "请输入银行预留手机号").trim();
        String fail = null;
        if (!name.equals(u.trueName) || !idNo.equalsIgnoreCase(u.certNo)) {
            fail = "姓名或身份证号与实名信息不一致";
        } else if (!luhn(card)) {
            fail = "银行卡号有误，请核对后重新输入";
        } else if (!phone.matches("1\\d{10}")) {
            fail = "银行预留手机号有误";
        }
        if (fail != null) {
            bankFail.put(u.id, fail);
            throw new Fail(fail);
        }
        bankFail.remove(u.id);
        u.bankCardNo = card;
        u.isBankAccountAuth = 1;
        bankPhone.put(u.id, phone);
        req.msg = "银行卡认证成功";
        return null;
    }

    private static boolean luhn(String card) {
        if (!card.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < card.length(); i++) {
            int d = card.charAt(card.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                d = d * 2 > 9 ? d * 2 - 9 : d * 2;
            }
            sum += d;
        }
        return sum % 10 == 0;
    }

    /** Bank-card photo recognition (multipart "picture", TYPE 2): the card number, a run of 16 to 19 digits, as
     *  data.cardNumber. */
    private Object bankCardOcr(Req req) throws Fail {
        req.user();
        if (!req.files.containsKey("picture")) {
            throw new Fail("请上传银行卡照片");
        }
        String number = Ocr.find(Ocr.lines(req.files.get("picture")), "(?<!\\d)\\d{16,19}(?!\\d)");
        if (number == null) {
            throw new Fail("未能识别银行卡，请手动输入卡号");
        }
        return Backend.obj("data", Backend.obj("cardNumber", number));
    }

    /** Stores the identity read from the ID card on the user, who is then real-name verified. */
    private Object confirmPersonInfo(Req req) throws Fail {
        User u = req.user();
        String name = req.need("NAME", "姓名不能为空");
        String certNo = req.need("CERTNO", "身份证号不能为空");
        synchronized (b.users) {
            for (User o : b.users.values()) {
                if (o != u && certNo.equalsIgnoreCase(o.certNo)) {
                    throw new Fail("该身份证已被其他账号认证");
                }
            }
        }
        Map<String, String> id = new HashMap<>();
        for (String key : new String[]{"SEX", "BIRTH", "CERTSTARTDATE", "CERTENDDATE", "AUTHORITY", "NATION", "ADDR"}) {
            id.put(key, req.param(key));
        }
        identity.put(u.id, id);
        u.trueName = name;
        u.certNo = certNo;
        u.isRealNameAuth = 1;
        req.msg = "身份信息已确认";
        return null;
    }

    /** Phone change after a face check (SERIANO, or none for a real-name verified user): the code sent to the new
     *  phone must match; the session ends. */
    private Object modLoginMobile(Req req) throws Fail {
        User u = req.user();
        String phone = req.need("NEWPHONE", "请输入新手机号码").trim();
        if (!phone.matches("1\\d{10}")) {
            throw new Fail("请输入有效的手机号码");
        }
        String code = req.need("CODE", "请输入验证码");
        String serial = req.need("CODESERIANO", "请先获取验证码");
        b.checkSms(phone, serial, code);
        synchronized (b.users) {
            if (b.users.containsKey(phone)) {
                throw new Fail("该手机号已注册");
            }
            b.auth.useCheck(u, req.param("SERIANO"), "请先完成人脸识别");
            b.users.remove(u.phone);
            u.phone = phone;
            b.users.put(phone, u);
        }
        u.token = null;
        req.msg = "手机号修改成功，请重新登录";
        return null;
    }

    /** Password change: the current password must match; the new one is 6-20 letters and digits; the session
     *  ends and a pending password notice is cleared. */
    private Object editPsw(Req req) throws Fail {
        User u = req.user();
        String old = req.need("OLDPSW", "请输入当前密码");
        String psw = req.need("PSW", "请输入新密码");
        if (u.password == null || !u.password.equals(old)) {
            throw new Fail("当前密码错误");
        }
        if (!psw.matches("[A-Za-z0-9]{6,20}")) {
            throw new Fail("请输入6~20位数字和字母的组合");
        }
        u.password = psw;
        u.tipMsg = null;
        u.token = null;
        req.msg = "密码修改成功，请重新登录";
        return null;
    }
}
