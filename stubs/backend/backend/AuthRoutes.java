// Part of the backend stand-in (see Backend), written for this project: identity and signing routes.
package backend;

import backend.Backend.Company;
import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.User;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Identity and signing: identity check, real-person and face checks (one kind of session for both launch routes;
 * the verification service's side, on verify.example, keeps what the person chose on the verification stand-in's
 * screen, and the result queries answer from it), password reset and setting,
 * company details, the legal representative's bank card, settings by code, and signing project files.
 * Settings and files to sign are seeded from stubs/data/auth-settings.json and auth-sign-files.json.
 */
final class AuthRoutes {

    /** One real-person or face check; result is the RPResult code the verification stand-in reported, null while
     *  no screen has handled it; name and certNo are what the person typed for a full check. */
    private static final class Check {
        String seqNo;
        String userId;
        String verifyToken;
        String result;
        String name;
        String certNo;
        boolean passed;
        boolean used;
    }

    /** A project file to sign; auditAmount empty when signing it needs no amount confirmed. */
    private static final class SignFile {
        String fileId;
        String projectId;
        String fileName;
        String auditAmount;
        List<String> signedBy = new ArrayList<>();
    }

    private final Backend b;
    private final Map<String, Check> checks = new HashMap<>();
    private final Map<String, String> settings;
    private final Map<String, SignFile> files = new HashMap<>();
    private int nextCheck = 5001;

    private AuthRoutes(Backend b) {
        this.b = b;
        Map<String, String> seededSettings = b.load("auth-settings.json", new TypeToken<Map<String, String>>() { }.getType());
        settings = seededSettings == null ? new HashMap<String, String>() : seededSettings;
        List<SignFile> seeded = b.load("auth-sign-files.json", new TypeToken<List<SignFile>>() { }.getType());
        if (seeded != null) {
            for (SignFile f : seeded) {
                if (f.signedBy == null) {
                    f.signedBy = new ArrayList<>();
                }
                files.put(f.fileId, f);
            }
        }
    }

    static void register(Backend b) {
        AuthRoutes r = new AuthRoutes(b);
        b.auth = r;
        b.on("/user/identityCheck", r::identityCheck);
        b.on("/user/launchPersonBioAuth", r::launch);
        b.on("/user/queryPersonBioAuthResult", r::query);
        b.on("/user/launchPersonAuth", r::launch);
        b.on("/user/queryPersonAuthResult", r::query);
        b.onRoot("/verify/report", r::report);
        b.on("/user/resetLoginPwd", r::resetLoginPwd);
        b.on("/user/setLoginPwd", r::setLoginPwd);
        b.on("/user/companyDetail", r::companyDetail);
        b.on("/user/launchLegalBankAuth", r::launchLegalBankAuth);
        b.on("/main/getSettingByCode", r::settingByCode);
        b.on("/project/getProjectAuditAmount", r::projectAuditAmount);
        b.on("/user/signByDefault", r::signByDefault);
    }

    private User userById(String id) throws Fail {
        synchronized (b.users) {
            for (User u : b.users.values()) {
                if (u.id.equals(id)) {
                    return u;
                }
            }
        }
        throw new Fail("用户不存在");
    }

    /** The user a check request is for: UID when TYPE is "0" (not signed in), else TOKEN. */
    private User checkUser(Req req) throws Fail {
        if ("0".equals(req.param("TYPE"))) {
            return userById(req.need("UID", "用户标识不能为空"));
        }
        return req.user();
    }

    /** CheckNameIdResponse for the user with this name and ID number. */
    private Object identityCheck(Req req) throws Fail {
        String name = req.need("NAME", "请输入姓名").trim();
        String certNo = req.need("CERTNO", "请输入身份证号码").trim();
        synchronized (b.users) {
            for (User u : b.users.values()) {
                if (name.equals(u.trueName) && certNo.equalsIgnoreCase(u.certNo)) {
                    req.msg = "身份验证通过";
                    return Backend.obj("mobile", u.phone, "uId", u.id);
                }
            }
        }
        throw new Fail("姓名与身份证号码不匹配");
    }

    /** RequestBodyCheckResponse: a new check session for the verification stand-in. */
    private Object launch(Req req) throws Fail {
        User u = checkUser(req);
        Check c = new Check();
        c.seqNo = String.valueOf(nextCheck++);
        c.userId = u.id;
        c.verifyToken = Backend.newToken();
        checks.put(c.seqNo, c);
        return Backend.obj("verifyToken", c.verifyToken, "authSeqNo", c.seqNo);
    }

    /** The verification service's side: the person's choice for VERIFYTOKEN (RESULT, the RPResult code), with the
     *  NAME and CERTNO typed for a full check. */
    private Object report(Req req) throws Fail {
        String token = req.need("VERIFYTOKEN", "verifyToken不能为空");
        for (Check c : checks.values()) {
            if (token.equals(c.verifyToken)) {
                c.result = req.need("RESULT", "认证结果不能为空");
                c.name = req.param("NAME");
                c.certNo = req.param("CERTNO");
                return null;
            }
        }
        throw new Fail("认证记录不存在");
    }

    private static boolean given(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /** The user's check as the verification service recorded it: cancelled or failed is refused, passed stores the
     *  typed name and ID number; one no screen handled passes only for a user whose name and ID number are on
     *  record. A user with both on record is real-name verified. */
    private Object query(Req req) throws Fail {
        User u = checkUser(req);
        Check c = checks.get(req.need("SERIANO", "认证流水号不能为空"));
        if (c == null || !c.userId.equals(u.id)) {
            throw new Fail("认证记录不存在");
        }
        if (c.result == null ? !given(u.trueName) || !given(u.certNo) : !c.result.equals("1")) {
            throw new Fail("实人认证未通过");
        }
        if (given(c.name) && given(c.certNo)) {
            u.trueName = c.name.trim();
            u.certNo = c.certNo.trim();
        }
        c.passed = true;
        if (given(u.trueName) && given(u.certNo)) {
            u.isRealNameAuth = 1;
        }
        req.msg = "认证通过";
        return Backend.obj("authSeqNo", c.seqNo);
    }

    /** The user's passed and unused check named by serial; Fail(msg) otherwise. */
    private Check passedCheck(User u, String serial, String msg) throws Fail {
        Check c = serial == null ? null : checks.get(serial);
        if (c == null || !c.userId.equals(u.id) || !c.passed || c.used) {
            throw new Fail(msg);
        }
        return c;
    }

    /** For setLoginPwd and modLoginMobile: uses up the passed check named by serial; an empty serial passes only
     *  for a real-name verified user. */
    void useCheck(User u, String serial, String msg) throws Fail {
        if (!given(serial) && u.isRealNameAuth == 1) {
            return;
        }
        passedCheck(u, serial, msg).used = true;
    }

    private static String password(Req req) throws Fail {
        String psw = req.need("PSW", "请输入密码");
        if (psw.length() < 6 || psw.length() > 20) {
            throw new Fail("请输入6~20位数字和字母的组合");
        }
        return psw;
    }

    /** New password after a passed face check (SERIANO) and the SMS code sent to the user's phone. */
    private Object resetLoginPwd(Req req) throws Fail {
        User u = userById(req.need("UID", "用户标识不能为空"));
        String psw = password(req);
        Check c = passedCheck(u, req.param("SERIANO"), "请先完成实人认证");
        b.checkSms(u.phone, req.need("CODESERIANO", "请先获取验证码"), req.need("CODE", "请输入验证码"));
        c.used = true;
        u.password = psw;
        u.tipMsg = null;
        req.msg = "密码重置成功，请使用新密码登录";
        return null;
    }

    /** Password of the signed-in user, after a passed check (SERIANO) or as a real-name verified user. */
    private Object setLoginPwd(Req req) throws Fail {
        User u = req.user();
        String psw = password(req);
        useCheck(u, req.param("SERIANO"), "请先完成实人认证");
        u.password = psw;
        u.tipMsg = null;
        req.msg = "登录密码设置成功";
        return null;
    }

    private Company company(Req req) throws Fail {
        Company c = b.companies.get(req.need("ENTPUID", "企业标识不能为空"));
        if (c == null) {
            throw new Fail("企业不存在");
        }
        return c;
    }

    /** CompanyInfoResponse. */
    private Object companyDetail(Req req) throws Fail {
        return company(req);
    }

    /** The legal representative's bank card, checked against the company's record and an SMS code sent to the
     *  card's reserved phone. */
    private Object launchLegalBankAuth(Req req) throws Fail {
        User u = req.user();
        Company c = company(req);
        if (!u.id.equals(c.userId)) {
            throw new Fail("您不是该企业的经办人");
        }
        if (!req.need("LEGALNAME", "请输入法定代表人姓名").trim().equals(c.legalName)
                || !req.need("LEGALIDCARDNO", "请输入法定代表人身份证号").trim().equalsIgnoreCase(c.legalCertNo)) {
            throw new Fail("法定代表人信息与企业登记信息不一致");
        }
        String card = req.need("LEGALBANKCARDNO", "请输入银行卡号").trim();
        if (!card.matches("\\d{10,19}")) {
            throw new Fail("银行卡号有误，请核对后重新输入");
        }
        String phone = req.need("LEGALRESERVEDMOBILE", "请输入银行预留手机号").trim();
        b.checkSms(phone, req.need("SERIANO", "请先获取验证码"), req.need("CODE", "请输入验证码"));
        c.legalBankCardNo = card;
        req.msg = "法定代表人银行卡认证成功";
        return null;
    }

    /** ReadTimeResponse: AppSetting is JSON text {"data": value}. */
    private Object settingByCode(Req req) throws Fail {
        String value = settings.get(req.need("CODE", "配置编码不能为空"));
        if (value == null) {
            throw new Fail("配置不存在");
        }
        return Backend.obj("AppSetting", b.gson.toJson(Backend.obj("data", value)));
    }

    private SignFile file(Req req) throws Fail {
        SignFile f = files.get(req.need("FILEID", "文件编号不能为空"));
        if (f == null || !f.projectId.equals(req.param("PROJECTID"))) {
            throw new Fail("文件不存在");
        }
        return f;
    }

    /** GetProjectAmountResponse; CODE "0" when the file needs no amount confirmed. */
    private Object projectAuditAmount(Req req) throws Fail {
        SignFile f = file(req);
        if (f.auditAmount == null || f.auditAmount.isEmpty()) {
            throw new Fail("0", "无需确认授信金额");
        }
        return Backend.obj("projectAmt", f.auditAmount);
    }

    /** Signs the file as the user (IDNO: the user's ID number) or as one of the user's companies (its entpNo). */
    private Object signByDefault(Req req) throws Fail {
        User u = req.user();
        SignFile f = file(req);
        String idNo = req.need("IDNO", "签署人证件号不能为空").trim();
        boolean mine = idNo.equalsIgnoreCase(u.certNo);
        synchronized (b.companies) {
            for (Company c : b.companies.values()) {
                mine |= u.id.equals(c.userId) && idNo.equalsIgnoreCase(c.entpNo);
            }
        }
        if (!mine) {
            throw new Fail("签署人与当前用户不符");
        }
        if (f.signedBy.contains(idNo)) {
            throw new Fail("该文件已签署");
        }
        if (req.param("CODE") != null) {
            b.checkSms(req.param("PHONE"), req.param("SERIANO"), req.param("CODE"));
        }
        f.signedBy.add(idNo);
        req.msg = "签署成功";
        return null;
    }
}
