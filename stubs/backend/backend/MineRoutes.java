// Part of the backend stand-in (see Backend), written for this project: the mine screens' routes.
package backend;

import backend.Backend.Company;
import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.User;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The mine screens: companies (add, edit, licence upload), banks, the company bank-account check by a random amount,
 * the personal e-seal application, messages, news and notice details, and the outside OCR service's ID-card and
 * business-licence routes (recognition by tesseract, see Ocr; answers in that service's own format).
 * Banks and messages are seeded from stubs/data/mine-banks.json and mine-messages.json; companies, news and notices
 * are the Backend's shared stores.
 */
public final class MineRoutes {

    /** A message to one user (MsgResponse). */
    private static final class Msg {
        String id;
        String userId;
        String title;
        String content;
        String isRead = "0";
        String readTime;
        String createTime;
    }

    /** A bank (SearchBankResponse); bankCode "0000" banks need a branch, picked from branches. */
    private static final class Bank {
        String id;
        String bankCode;
        String bankName;
        List<String> branches = new ArrayList<>();
    }

    /** One company bank-account check: the random amount sent to the account and the answers tried. */
    private static final class AccountCheck {
        String seqNo;
        String companyId;
        String account;
        String bankCode;
        String openBank;
        String subbranch;
        BigDecimal amount;
        int tries;
        boolean passed;
    }

    /** Wrong amounts allowed per check. */
    private static final int TRIES = 3;

    private static MineRoutes current;

    private final Backend b;
    private final List<Msg> msgs;
    private final List<Bank> banks;
    private final Map<String, AccountCheck> checks = new LinkedHashMap<>();
    /** Uploaded files by user id, then FILETYPE (base64 as sent). */
    private final Map<String, Map<String, String>> files = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextCheck = 7001;

    private MineRoutes(Backend b) {
        this.b = b;
        List<Msg> seededMsgs = b.load("mine-messages.json", new TypeToken<List<Msg>>() { }.getType());
        msgs = seededMsgs == null ? new ArrayList<Msg>() : seededMsgs;
        List<Bank> seededBanks = b.load("mine-banks.json", new TypeToken<List<Bank>>() { }.getType());
        banks = seededBanks == null ? new ArrayList<Bank>() : seededBanks;
    }

    static void register(Backend b) {
        MineRoutes r = new MineRoutes(b);
        current = r;
        b.on("/user/confirmEntpInfo", r::confirmEntpInfo);
        b.on("/user/uploadUserFile", r::uploadUserFile);
        b.on("/main/bankList", r::bankList);
        b.on("/main/searchBankList", r::searchBankList);
        b.on("/user/launchEntpBankAccountAuth", r::launchAccountCheck);
        b.on("/user/queryEntpBankAccountAuthResult", r::queryAccountCheck);
        b.on("/main/queryEntpBankAccountAuthRecord", r::accountCheckRecord);
        b.on("/user/certApplyForPerson", r::certApplyForPerson);
        b.on("/main/msgList", r::msgList);
        b.on("/main/msgDetail", r::msgDetail);
        b.on("/main/postDetail", r::postDetail);
        b.on("/main/infoRead", r::infoRead);
        b.on("/main/noticeList", r::noticeList);
        b.on("/main/noticeDetail", r::noticeDetail);
        b.onRoot("/rest/160601/ocr/ocr_business_license.json", r::licenceOcr);
        b.onRoot("/rest/160601/ocr/ocr_idcard.json", r::idCardOcr);
    }

    /** The amount the latest check sent to this account (what the company's bank statement shows), or null. */
    public static BigDecimal sentAmount(String account) {
        BigDecimal amount = null;
        for (AccountCheck c : current.checks.values()) {
            if (c.account.equals(account)) {
                amount = c.amount;
            }
        }
        return amount;
    }

    /** The file the user uploaded under this FILETYPE, or null. */
    public static String uploadedFile(String userId, String fileType) {
        Map<String, String> mine = current.files.get(userId);
        return mine == null ? null : mine.get(fileType);
    }

    // ------------------------------------------------------------------ companies

    private Company ownCompany(User u, String id) throws Fail {
        Company c = b.companies.get(id);
        if (c == null || !u.id.equals(c.userId)) {
            throw new Fail("企业不存在");
        }
        return c;
    }

    private static boolean isBase64(String s) {
        try {
            return Base64.getMimeDecoder().decode(s).length > 0;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** AddCompanyResponse: adds a company of the user, or with ID edits one of the user's companies. */
    private Object confirmEntpInfo(Req req) throws Fail {
        User u = req.user();
        String id = req.param("ID");
        Company c = id == null ? new Company() : ownCompany(u, id);
        String img = req.need("IMG", "请上传营业执照");
        String name = req.need("ENTPNAME", "请输入企业名称").trim();
        String entpNo = req.need("ENTPNO", "请输入统一社会信用代码").trim();
        String legalName = req.need("LEGALNAME", "请输入法定代表人姓名").trim();
        String legalCertNo = req.need("LEGALCERTNO", "请输入法定代表人身份证号码").trim();
        String nature = req.need("ENTPNATURE", "请选择企业性质");
        String capital = req.need("REGCAPITAL", "请输入注册资本").trim();
        String regAddr = req.need("REGADDR", "请输入注册地址").trim();
        String fundDate = req.need("FUNDDATE", "请选择成立日期");
        String bizScope = req.need("BIZSCOPE", "请输入经营范围").trim();
        if (!isBase64(img)) {
            throw new Fail("营业执照图片有误");
        }
        if (!legalCertNo.matches("\\d{15}|\\d{17}[\\dXx]")) {
            throw new Fail("请输入有效的身份证号码");
        }
        if (!nature.equals("0") && !nature.equals("3")) {
            throw new Fail("企业性质有误");
        }
        try {
            new BigDecimal(capital);
        } catch (NumberFormatException e) {
            throw new Fail("注册资本有误");
        }
        try {
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            day.setLenient(false);
            if (day.parse(fundDate).after(new Date())) {
                throw new Fail("成立日期不能晚于今天");
            }
        } catch (ParseException e) {
            throw new Fail("成立日期有误");
        }
        synchronized (b.companies) {
            int max = 0;
            for (Company o : b.companies.values()) {
                if (o != c && u.id.equals(o.userId) && entpNo.equalsIgnoreCase(o.entpNo)) {
                    throw new Fail("该企业已添加");
                }
                try {
                    max = Math.max(max, Integer.parseInt(o.id));
                } catch (NumberFormatException e) {
                    // not a number id
                }
            }
            if (id == null) {
                c.id = String.valueOf(max + 1);
                c.euid = c.id;
                c.userId = u.id;
                c.creator = u.phone;
                c.createTime = Backend.now();
                b.companies.put(c.id, c);
            }
        }
        c.fileBase64Str = img;
        c.entpName = name;
        c.entpNo = entpNo;
        c.legalName = legalName;
        c.legalCertNo = legalCertNo;
        c.entpNature = nature;
        c.regCapital = capital;
        c.regAddr = regAddr;
        c.fundDate = fundDate;
        c.bizScope = bizScope;
        c.managerNo = req.param("MANAGERNO");
        c.updater = u.phone;
        c.updateTime = Backend.now();
        req.msg = id == null ? "企业添加成功" : "企业信息修改成功";
        return Backend.obj("entpUid", c.euid, "id", c.id, "isEntpBankAuth", c.bankAccount != null,
                "isLegalBankAuth", c.legalBankCardNo != null, "hasAdmin", "1", "isReAuth", 0);
    }

    /** Keeps a file of the signed-in user by FILETYPE (e.g. BIZ_LICENSE, ID_CARD_FRONT). */
    private Object uploadUserFile(Req req) throws Fail {
        User u = req.user();
        String type = req.need("FILETYPE", "文件类型不能为空");
        String img = req.need("IMG", "请选择文件");
        if (!isBase64(img)) {
            throw new Fail("文件格式有误");
        }
        Map<String, String> mine = files.get(u.id);
        if (mine == null) {
            mine = new HashMap<>();
            files.put(u.id, mine);
        }
        mine.put(type, img);
        req.msg = "上传成功";
        return null;
    }

    // ------------------------------------------------------------------ banks and the account check

    /** Array of BankResponse. */
    private Object bankList(Req req) {
        List<Object> out = new ArrayList<>();
        for (Bank k : banks) {
            out.add(Backend.obj("id", k.id, "name", k.bankName, "code", k.bankCode));
        }
        return out;
    }

    /** Array of SearchBankResponse: banks whose name holds KEYWORDS (ISBRANCHMODE 0), or the branches of BANKID
     *  whose name holds KEYWORDS (ISBRANCHMODE 1). */
    private Object searchBankList(Req req) throws Fail {
        String keyword = req.need("KEYWORDS", "请输入关键字").trim();
        List<Object> out = new ArrayList<>();
        if ("1".equals(req.param("ISBRANCHMODE"))) {
            Bank k = bank(req.need("BANKID", "请先选择开户行"));
            for (String branch : k.branches) {
                if (branch.contains(keyword)) {
                    out.add(Backend.obj("id", k.id, "bankCode", k.bankCode, "bankName", k.bankName, "subbranch", branch,
                            "isBranchMode", "1"));
                }
            }
        } else {
            for (Bank k : banks) {
                if (k.bankName.contains(keyword)) {
                    out.add(Backend.obj("id", k.id, "bankCode", k.bankCode, "bankName", k.bankName, "isBranchMode", "0"));
                }
            }
        }
        return out;
    }

    private Bank bank(String id) throws Fail {
        for (Bank k : banks) {
            if (k.id.equals(id)) {
                return k;
            }
        }
        throw new Fail("开户行不存在");
    }

    /** RequestBodyCheckResponse: sends a random amount (0.01..0.99 yuan) to the company's account. */
    private Object launchAccountCheck(Req req) throws Fail {
        User u = req.user();
        Company c = ownCompany(u, req.need("ID", "企业标识不能为空"));
        if (c.bankAccount != null) {
            throw new Fail("该企业已完成对公账户认证");
        }
        String account = req.need("BANKACCOUNT", "请输入对公账号").trim();
        if (!account.matches("\\d{6,30}")) {
            throw new Fail("请输入有效的对公账号");
        }
        String code = req.need("BANKCODE", "请选择开户行");
        String openBank = req.need("OPENBANK", "请选择开户行").trim();
        Bank bank = null;
        for (Bank k : banks) {
            if (k.bankCode.equals(code) && k.bankName.equals(openBank)) {
                bank = k;
            }
        }
        if (bank == null) {
            throw new Fail("请选择开户行");
        }
        String subbranch = req.param("SUBBRANCH");
        if (bank.bankCode.equals("0000") && (subbranch == null || !bank.branches.contains(subbranch.trim()))) {
            throw new Fail("请选择开户行支行");
        }
        AccountCheck check = new AccountCheck();
        check.seqNo = String.valueOf(nextCheck++);
        check.companyId = c.id;
        check.account = account;
        check.bankCode = code;
        check.openBank = openBank;
        check.subbranch = subbranch;
        check.amount = BigDecimal.valueOf(1 + random.nextInt(99), 2);
        checks.put(check.seqNo, check);
        req.msg = "已向该账户转入随机金额";
        return Backend.obj("authSeqNo", check.seqNo);
    }

    /** Compares AUTHAMOUNT with the amount sent; a match authenticates the company's account. After TRIES wrong
     *  answers the check fails with CODE "1" and a new check must be started. */
    private Object queryAccountCheck(Req req) throws Fail {
        User u = req.user();
        Company c = ownCompany(u, req.need("ID", "企业标识不能为空"));
        AccountCheck check = checks.get(req.need("SERIANO", "认证流水号不能为空"));
        if (check == null || !check.companyId.equals(c.id) || check.passed) {
            throw new Fail("认证记录不存在");
        }
        if (check.tries >= TRIES) {
            throw new Fail("1", "本次验证已超过3次输入机会，请重新发起验证");
        }
        String amount = req.need("AUTHAMOUNT", "请输入到账金额").trim();
        boolean right;
        try {
            right = new BigDecimal(amount).compareTo(check.amount) == 0;
        } catch (NumberFormatException e) {
            right = false;
        }
        if (!right) {
            check.tries++;
            if (check.tries >= TRIES) {
                throw new Fail("1", "本次验证已超过3次输入机会，请重新发起验证");
            }
            throw new Fail("到账金额不正确，您还有" + (TRIES - check.tries) + "次输入机会");
        }
        check.passed = true;
        c.bankCode = check.bankCode;
        c.openBank = check.subbranch == null || check.subbranch.isEmpty() ? check.openBank : check.subbranch;
        c.bankAccount = check.account;
        c.authSeqNo = check.seqNo;
        c.openTime = Backend.now();
        req.msg = "企业对公账户认证成功";
        return null;
    }

    /** CheckBankInfoResponse: the company's open check (one that can still be answered), or empty values. */
    private Object accountCheckRecord(Req req) throws Fail {
        User u = req.user();
        Company c = ownCompany(u, req.need("companyid", "企业标识不能为空"));
        AccountCheck open = null;
        for (AccountCheck check : checks.values()) {
            if (check.companyId.equals(c.id) && !check.passed && check.tries < TRIES) {
                open = check;
            }
        }
        return Backend.obj("seriano", open == null ? "" : open.seqNo, "companyid", c.id,
                "account", open == null ? "" : open.account);
    }

    // ------------------------------------------------------------------ personal e-seal

    /** Applies for the user's personal e-seal with the signature image and the SMS code sent to the user's phone;
     *  the application then waits for review (isElectCertOpen 2). */
    private Object certApplyForPerson(Req req) throws Fail {
        User u = req.user();
        if (u.isRealNameAuth != 1) {
            throw new Fail("请先完成实名认证");
        }
        if (u.isElectCertOpen == 1) {
            throw new Fail("个人电子签章已开通");
        }
        if (u.isElectCertOpen == 2) {
            throw new Fail("个人电子签章审核中");
        }
        String name = req.need("NAME", "请输入姓名").trim();
        String idNo = req.need("IDNO", "请输入身份证号码").trim();
        String phone = req.need("PHONE", "请输入手机号码").trim();
        if (!name.equals(u.trueName) || !idNo.equalsIgnoreCase(u.certNo) || !phone.equals(u.phone)) {
            throw new Fail("申请信息与实名信息不一致");
        }
        String seal = req.need("SEALPNG", "请签署您的真实姓名");
        b.checkSms(phone, req.need("SERIANO", "请先获取验证码"), req.need("CODE", "请输入验证码"));
        byte[] png;
        try {
            png = Base64.getMimeDecoder().decode(seal);
        } catch (IllegalArgumentException e) {
            png = new byte[0];
        }
        if (png.length < 8 || png[0] != (byte) 0x89 || png[1] != 'P' || png[2] != 'N' || png[3] != 'G') {
            throw new Fail("签名图片有误，请重新签署");
        }
        Map<String, String> mine = files.get(u.id);
        if (mine == null) {
            mine = new HashMap<>();
            files.put(u.id, mine);
        }
        mine.put("SEAL", seal);
        u.isElectCertOpen = 2;
        req.msg = "个人电子签章申请已提交，请等待审核";
        return null;
    }

    // ------------------------------------------------------------------ messages, news, notices

    /** Array of MsgResponse: the user's messages, newest first, by page and limit. */
    private Object msgList(Req req) throws Fail {
        User u = req.user();
        List<Msg> mine = new ArrayList<>();
        for (Msg m : msgs) {
            if (u.id.equals(m.userId)) {
                mine.add(m);
            }
        }
        mine.sort(Comparator.comparing((Msg m) -> m.createTime).reversed());
        return Backend.page(mine, req);
    }

    /** MsgResponse of one of the user's messages, which is then read. */
    private Object msgDetail(Req req) throws Fail {
        User u = req.user();
        String id = req.need("MSGID", "消息不存在");
        for (Msg m : msgs) {
            if (m.id.equals(id) && u.id.equals(m.userId)) {
                if (!"1".equals(m.isRead)) {
                    m.isRead = "1";
                    m.readTime = Backend.now();
                }
                return m;
            }
        }
        throw new Fail("消息不存在");
    }

    static JsonObject byId(List<JsonObject> items, String id, String missing) throws Fail {
        synchronized (items) {
            for (JsonObject o : items) {
                if (o.has("id") && o.get("id").getAsString().equals(id)) {
                    return o;
                }
            }
        }
        throw new Fail(missing);
    }

    /** NewsDetailsResponse. */
    private Object postDetail(Req req) throws Fail {
        return byId(b.news, req.need("POSTID", "资讯不存在"), "资讯不存在");
    }

    /** Counts one reading of the news item (its pageViews). */
    private Object infoRead(Req req) throws Fail {
        JsonObject o = byId(b.news, req.need("POSTID", "资讯不存在"), "资讯不存在");
        int views = o.has("pageViews") ? Integer.parseInt(o.get("pageViews").getAsString()) : 0;
        o.addProperty("pageViews", String.valueOf(views + 1));
        return null;
    }

    /** Array of NoticeResponse, newest first, by page and limit. */
    private Object noticeList(Req req) {
        List<JsonObject> all;
        synchronized (b.notices) {
            all = new ArrayList<>(b.notices);
        }
        all.sort(Comparator.comparing((JsonObject o) -> o.get("publishTime").getAsString()).reversed());
        return Backend.page(all, req);
    }

    /** NoticeDetailsResponse: the notice under "message". */
    private Object noticeDetail(Req req) throws Fail {
        return Backend.obj("message", byId(b.notices, req.need("NOTICEID", "公告不存在"), "公告不存在"));
    }

    // ------------------------------------------------------------------ outside OCR service

    /** The business-licence OCR service's own answer (no envelope). Each field is read by its label on the licence;
     *  one that is not found says "FailInRecognition" (the form leaves it to be typed), and success is false when
     *  none is found. capital is in yuan, establish_date yyyyMMdd. */
    private Object licenceOcr(Req req) {
        List<String> lines = Ocr.lines(Base64.getMimeDecoder().decode(req.param("image")));
        String regNum = Ocr.field(lines, "统一社会信用代码");
        Map<String, String> read = new LinkedHashMap<>();
        read.put("name", Ocr.field(lines, "名称"));
        read.put("reg_num", regNum != null ? regNum : Ocr.field(lines, "注册号"));
        read.put("person", Ocr.field(lines, "法定代表人"));
        read.put("address", Ocr.field(lines, "住所"));
        read.put("business", Ocr.field(lines, "经营范围"));
        read.put("capital", capital(Ocr.field(lines, "注册资本")));
        read.put("captial", null);
        read.put("type", Ocr.field(lines, "类型"));
        read.put("establish_date", Ocr.date(Ocr.field(lines, "成立日期")));
        read.put("valid_period", Ocr.field(lines, "营业期限"));
        JsonObject o = new JsonObject();
        boolean found = false;
        for (Map.Entry<String, String> e : read.entrySet()) {
            found |= e.getValue() != null;
            o.addProperty(e.getKey(), e.getValue() != null ? e.getValue() : "FailInRecognition");
        }
        o.addProperty("angle", "0");
        o.addProperty("is_fake", false);
        o.addProperty("success", found);
        o.addProperty("request_id", Backend.newToken());
        return Backend.Raw.json(o.toString());
    }

    /** A printed capital ("500万元", "1000000元") in yuan, or null. */
    private static String capital(String text) {
        Matcher m = Pattern.compile("(\\d+(\\.\\d+)?)(万?)").matcher(text == null ? "" : text.replace(",", ""));
        if (!m.find()) {
            return null;
        }
        BigDecimal yuan = new BigDecimal(m.group(1)).multiply(BigDecimal.valueOf(m.group(3).isEmpty() ? 1 : 10000));
        return yuan.stripTrailingZeros().toPlainString();
    }

    /** The ID-card OCR route of the same service (no envelope), for either side, told from the text: the front gives
     *  name, sex, nationality, birth (yyyyMMdd), address and num; the back issue, start_date and end_date (yyyyMMdd,
     *  or the printed text such as 长期). Nothing readable answers HTTP 400, as the service does. */
    private Object idCardOcr(Req req) {
        List<String> lines = Ocr.lines(Base64.getMimeDecoder().decode(req.param("image")));
        JsonObject o = new JsonObject();
        String name = Ocr.field(lines, "姓名");
        String num = Ocr.field(lines, "公民身份号码");
        String issue = Ocr.field(lines, "签发机关");
        String valid = Ocr.field(lines, "有效期限");
        if (name != null || num != null) {
            o.addProperty("name", name);
            o.addProperty("sex", Ocr.field(lines, "性别", "民族"));
            o.addProperty("nationality", Ocr.field(lines, "民族"));
            o.addProperty("birth", Ocr.date(Ocr.field(lines, "出生")));
            o.addProperty("address", Ocr.field(lines, "住址"));
            o.addProperty("num", num);
        } else if (issue != null || valid != null) {
            String[] dates = (valid == null ? "" : valid).split("-", 2);
            String end = dates.length < 2 ? null : Ocr.date(dates[1]) != null ? Ocr.date(dates[1]) : dates[1];
            o.addProperty("issue", issue);
            o.addProperty("start_date", Ocr.date(dates[0]));
            o.addProperty("end_date", end);
        } else {
            Backend.Raw none = Backend.Raw.json("{\"success\":false}");
            none.status = 400;
            return none;
        }
        o.addProperty("is_fake", false);
        o.addProperty("success", true);
        o.addProperty("request_id", Backend.newToken());
        return Backend.Raw.json(o.toString());
    }
}
