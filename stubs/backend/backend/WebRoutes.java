// Part of the backend stand-in (see Backend), written for this project: the web screens' pages and requests.
package backend;

import backend.Backend.Company;
import backend.Backend.Fail;
import backend.Backend.Raw;
import backend.Backend.Req;
import backend.Backend.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The web screens (WebActivity and the product, group and project tabs): the HTML pages they load, plain pages
 * built from stored data whose buttons call the app's JS bridge "wv", and the requests the screens make (session
 * check, seal status and application, project files, payment orders).
 * Group text, opened seals, projects and activities are seeded from stubs/data/web.json, the credit ranking from
 * stubs/data/home.json; products, news, companies and users are the Backend's. Payment orders are made here but
 * never paid (no payment is possible).
 */
final class WebRoutes {

    private static final class Group {
        String name;
        String intro;
        String phone;
        String site;
        String alipay;
    }

    private static final class ProjectFile {
        String fileid;
        String fileName;
        String filePath;
        String fileEsignPath;
        String signRole;
        String eSignBy;
        int signStatus;
    }

    private static final class Project {
        String id;
        String userId;
        String productCode;
        String name;
        String amount;
        String fee;
        boolean paid;
        String status;
        String companyid;
        String entpNo;
        String perNo;
        String phone;
        String materials;
        String createTime;
        List<ProjectFile> files = new ArrayList<>();
    }

    private static final class Activity {
        String title;
        String time;
        String summary;
    }

    private static final class Data {
        Group group;
        List<String> seals;
        List<Project> projects;
        List<Activity> activities;
    }

    private final Backend b;
    private final Group group;
    /** IDNO (person's ID number or company's entpNo) of every opened electronic seal. */
    private final Set<String> seals = new HashSet<>();
    private final Map<String, Project> projects = new LinkedHashMap<>();
    private final List<Activity> activities = new ArrayList<>();
    /** The rows of the home tab's credit ranking, whose 查看全部 opens /rank/list. */
    private final JsonArray rank;
    /** Payment orders: order number to project id. */
    private final Map<String, String> orders = new HashMap<>();
    private int nextProject = 1101;
    private int nextOrder = 1;

    private WebRoutes(Backend b) {
        this.b = b;
        Data d = b.load("web.json", Data.class);
        group = d == null || d.group == null ? new Group() : d.group;
        if (d != null && d.seals != null) {
            seals.addAll(d.seals);
        }
        if (d != null && d.projects != null) {
            for (Project p : d.projects) {
                projects.put(p.id, p);
            }
        }
        if (d != null && d.activities != null) {
            activities.addAll(d.activities);
        }
        JsonObject home = b.load("home.json", JsonObject.class);
        rank = home == null ? new JsonArray() : home.getAsJsonObject("rank").getAsJsonArray("data");
    }

    static void register(Backend b) {
        WebRoutes r = new WebRoutes(b);
        b.on("/main/getLoginStateByToken", r::loginState);
        b.on("/user/getCertStatus", r::certStatus);
        b.on("/user/certApplyForDefaultSeal", r::certApply);
        b.on("/project/getFile", r::file);
        b.on("/project/getPayInfo", r::payInfo);
        b.on("/product/list", r::productList);
        b.on("/product/productDetail", r::productDetail);
        b.on("/product/goApply", r::applyPage);
        b.on("/product/submitApply", r::submitApply);
        b.on("/product/goApplyProcess", r::applyProcess);
        b.on("/main/groupInfo", r::groupInfo);
        b.on("/project/list", r::projectList);
        b.on("/project/myProductDetail", r::projectDetail);
        b.on("/project/goProjectFilePage", r::signResult);
        b.on("/main/certApply", r::certApplyPage);
        b.on("/main/applyFinish", r::applyFinish);
        b.on("/main/myCompanys", r::myCompanys);
        b.on("/main/userInfo", r::userInfoPage);
        b.on("/post/detail", r::postDetail);
        b.on("/activity/list", r::activityList);
        b.on("/rank/list", r::rankList);
    }

    // ------------------------------------------------------------------ requests

    /** GetTokenStatusResponse: islogin 1 while TOKEN is a signed-in user's. */
    private Object loginState(Req req) {
        return Backend.obj("islogin", b.userByToken(req.param("TOKEN")) == null ? 0 : 1);
    }

    /** GetStatusResponse: certStatus "暂未开通" until a seal is opened for IDNO; type "2" for a company. */
    private Object certStatus(Req req) throws Fail {
        req.user();
        String idNo = req.need("IDNO", "证件号码不能为空");
        return Backend.obj("certStatus", seals.contains(idNo) ? "已开通" : "暂未开通",
                "type", companyByEntpNo(idNo) == null ? "1" : "2");
    }

    /** Opens the default seal for IDNO (the user's own ID number or one of the user's companies). */
    private Object certApply(Req req) throws Fail {
        User u = req.user();
        String idNo = req.need("IDNO", "主体证件号码不能为空").trim();
        req.need("NAME", "主体名称不能为空");
        req.need("OPERATERNAME", "经办人姓名不能为空");
        req.need("OPERATERPHONE", "经办人手机号不能为空");
        Company c = companyByEntpNo(idNo);
        if (!idNo.equalsIgnoreCase(u.certNo) && (c == null || !u.id.equals(c.userId))) {
            throw new Fail("申请主体与当前用户不符");
        }
        if (!seals.add(idNo)) {
            throw new Fail("该主体已开通电子签章");
        }
        req.msg = "电子签章申请成功";
        return null;
    }

    /** PDFSignResponse: the file at filePath on the file host, as Base64. */
    private Object file(Req req) throws Fail {
        try {
            File root = Backend.dataFile("static").getCanonicalFile();
            File f = new File(root, req.need("filePath", "文件路径不能为空")).getCanonicalFile();
            if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
                throw new Fail("文件不存在");
            }
            return Backend.obj("base64Str", Base64.getEncoder().encodeToString(Files.readAllBytes(f.toPath())));
        } catch (IOException e) {
            throw new Fail("文件读取失败");
        }
    }

    /** PayInfoResponse: a new order for the project's fee, by Alipay (PAYTYPE "0") or WeChat ("1"). */
    private Object payInfo(Req req) throws Fail {
        Project p = myProject(req.user(), req.need("PROJECTID", "项目编号不能为空"));
        String type = req.need("PAYTYPE", "请选择支付方式");
        if (p.paid) {
            throw new Fail("该项目已支付");
        }
        String orderNo = "PO" + p.id + "-" + nextOrder++;
        orders.put(orderNo, p.id);
        if ("0".equals(type)) {
            String biz = b.gson.toJson(Backend.obj("out_trade_no", orderNo, "total_amount", p.fee, "subject", p.name));
            // The sign field holds a fixed word, not an RSA2 signature, and no app_id, charset or
            // timestamp is sent. A real Alipay app-pay order string carries those and is signed
            // over its sorted parameters with the merchant's private key, so this one can only be
            // used where the string is not checked.
            return Backend.obj("alipay", "method=alipay.trade.app.pay&biz_content="
                    + URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&sign_type=RSA2&sign=stand-in");
        } else if ("1".equals(type)) {
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String nonce = Backend.newToken();
            // The appid and partnerid are fixed, "package" is not included, and sign is just the
            // hex of Java's String.hashCode over order number, nonce and timestamp. WeChat Pay's
            // app payment instead signs the sorted request parameters, including package
            // "Sign=WXPay", with the merchant's API key.
            return Backend.obj("wxpay", Backend.obj("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109",
                    "prepayid", "wx" + orderNo, "noncestr", nonce, "timestamp", timestamp,
                    "sign", Integer.toHexString((orderNo + nonce + timestamp).hashCode())));
        }
        throw new Fail("支付方式错误");
    }

    // ------------------------------------------------------------------ pages

    private Raw productList(Req req) {
        String type = req.param("TYPECODE");
        StringBuilder s = new StringBuilder("<h3>担保产品</h3>");
        for (JsonObject p : products()) {
            if (empty(type) || type.equals(str(p, "typeCode"))) {
                s.append(item(link("/api/product/productDetail?PROCODE=" + str(p, "code") + "&TOKEN=" + token(req),
                        str(p, "name")) + "<p>" + esc(str(p, "indexTag")) + " · " + esc(str(p, "summary")) + "</p>"));
            }
        }
        if (b.userByToken(req.param("TOKEN")) == null) {
            s.append(btn("登录", "goLogin"));
        }
        return page("产品列表", s.toString());
    }

    private Raw productDetail(Req req) {
        JsonObject p = product(req.param("PROCODE"));
        if (p == null) {
            return page("产品详情", "<p>产品不存在</p>" + btn("返回产品列表", "backToProList"));
        }
        String apply = b.userByToken(req.param("TOKEN")) == null ? btn("登录后申请", "goLogin")
                : link("/api/product/goApply?PROCODE=" + str(p, "code") + "&TOKEN=" + token(req), "立即申请");
        return page(str(p, "name"), "<h3>" + esc(str(p, "name")) + "</h3><p>" + esc(str(p, "summary")) + "</p><p>"
                + esc(str(p, "indexTag")) + "</p>" + apply + btn("电话咨询", "goPhoneCall", group.phone)
                + btn("返回产品列表", "backToProList"));
    }

    /** The application form: a company of the user and the amount, posted to /product/submitApply. */
    private Raw applyPage(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        JsonObject p = product(req.param("PROCODE"));
        if (u == null || p == null) {
            return u == null ? loginPage() : page("申请", "<p>产品不存在</p>");
        }
        String name = str(p, "name");
        if (u.isRealNameAuth != 1) {
            return page("申请" + name, "<p>申请前请先完成实名认证</p>" + btn("实名认证", "goRealNameAuth"));
        }
        StringBuilder options = new StringBuilder();
        for (Company c : companies(u)) {
            options.append("<option value=\"").append(esc(c.id)).append("\">").append(esc(c.entpName)).append("</option>");
        }
        if (options.length() == 0) {
            return page("申请" + name, "<p>请先添加企业</p>" + btn("添加企业", "addCompany"));
        }
        return page("申请" + name, "<h3>" + esc(name) + "</h3><form method=\"post\" action=\"/api/product/submitApply\">"
                + "<input type=\"hidden\" name=\"TOKEN\" value=\"" + esc(u.token) + "\"><input type=\"hidden\" name=\"PROCODE\" value=\""
                + esc(str(p, "code")) + "\"><p>申请企业 <select name=\"COMPANYID\">" + options + "</select></p>"
                + "<p>担保金额（元） <input name=\"AMOUNT\" type=\"number\"></p><button type=\"submit\">提交申请</button></form>");
    }

    private Raw submitApply(Req req) throws Fail {
        User u = req.user();
        JsonObject p = product(req.param("PROCODE"));
        if (p == null) {
            throw new Fail("产品不存在");
        }
        Company c = myCompany(u, req.need("COMPANYID", "请选择申请企业"));
        double amount;
        try {
            amount = Double.parseDouble(req.need("AMOUNT", "请输入担保金额"));
        } catch (NumberFormatException e) {
            throw new Fail("担保金额有误");
        }
        if (amount <= 0) {
            throw new Fail("担保金额有误");
        }
        Project n = new Project();
        n.id = "P" + nextProject++;
        n.userId = u.id;
        n.productCode = str(p, "code");
        n.name = str(p, "name");
        n.amount = String.format("%.2f", amount);
        n.fee = String.format("%.2f", amount * 0.005);
        n.status = "审核中";
        n.companyid = c.id;
        n.entpNo = c.entpNo;
        n.perNo = u.certNo;
        n.phone = u.phone;
        n.materials = "";
        n.createTime = Backend.now();
        projects.put(n.id, n);
        return page("申请已提交", "<p>" + esc(n.name) + " 申请已提交，项目编号 " + n.id + "</p>"
                + btn("查看项目", "goProjectDetail", n.id) + btn("我的项目", "goProjectPage"));
    }

    private Raw applyProcess(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        if (u == null) {
            return loginPage();
        }
        String code = req.param("PROCODE");
        StringBuilder s = new StringBuilder("<h3>申请进度</h3>");
        for (Project p : projects.values()) {
            if (u.id.equals(p.userId) && (empty(code) || code.equals(p.productCode))) {
                s.append(item(esc(p.name) + "（" + esc(p.status) + "）" + btn("查看", "goProjectDetail", p.id)));
            }
        }
        return page("申请进度", s.append(btn("我的项目", "goProjectPage")).toString());
    }

    private Raw groupInfo(Req req) {
        return page(group.name, "<h3>" + esc(group.name) + "</h3><p>" + esc(group.intro) + "</p>"
                + btn("电话咨询", "goPhoneCall", group.phone) + btn("短信咨询", "goSendMsg", group.phone)
                + btn("官方网站", "openWebLink", group.site) + btn("支付宝生活号", "goAlipay", group.alipay)
                + btn("微信公众号", "goWechat") + btn("我的项目", "goProjectPage"));
    }

    private Raw projectList(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        if (u == null) {
            return loginPage();
        }
        StringBuilder s = new StringBuilder("<h3>我的项目</h3>");
        for (Project p : projects.values()) {
            if (u.id.equals(p.userId)) {
                s.append(item(esc(p.name) + "<p>" + esc(p.amount) + "元 · " + esc(p.status) + "</p>"
                        + btn("查看", "goProjectDetail", p.id)));
            }
        }
        if (u.isRealNameAuth != 1) {
            s.append(btn("实名认证", "goRealNameAuth"));
        }
        return page("项目列表", s.append(btn("添加企业", "addCompany")).toString());
    }

    private Raw projectDetail(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        Project p = u == null ? null : projects.get(req.param("PROJECTID"));
        if (p == null || !u.id.equals(p.userId)) {
            return u == null ? loginPage() : page("项目详情", "<p>项目不存在</p>" + btn("返回项目列表", "backToProList"));
        }
        StringBuilder s = new StringBuilder("<h3>" + esc(p.name) + "</h3><p>项目编号 " + p.id + " · " + esc(p.status)
                + "</p><p>担保金额 " + esc(p.amount) + "元，担保费 " + esc(p.fee) + "元</p>");
        if (p.paid) {
            s.append("<p>担保费已支付</p>");
        } else {
            s.append("<p>担保费待支付</p>").append(btn("支付宝支付", "goPay", payJson(p, "0")))
                    .append(btn("微信支付", "goPay", payJson(p, "1")));
        }
        for (ProjectFile f : p.files) {
            String preview = b.gson.toJson(Backend.obj("signStatus", f.signStatus, "fileEsignPath", f.fileEsignPath,
                    "filePath", f.filePath, "fileid", f.fileid, "idCard", p.perNo, "entpNo", p.entpNo,
                    "signRole", f.signRole, "phone", p.phone, "eSignBy", f.eSignBy, "projectid", p.id));
            String face = b.gson.toJson(Backend.obj("FILEID", f.fileid, "IDNO", p.perNo, "ESIGNBY", f.eSignBy,
                    "NAME", u.trueName == null ? "" : u.trueName, "PHONE", p.phone, "PROJECTID", p.id, "SIGNTYPE", f.signRole));
            s.append(item(esc(f.fileName) + (f.signStatus == 1 ? "（已签署）" : "（待签署）")
                    + btn("查看并签署", "goPreviewFile", preview) + btn("刷脸签署", "goFileSignFaceAuth", face)
                    + btn("企业盖章", "makeSeal", sealJson(p, f))));
        }
        if (!empty(p.materials)) {
            s.append(btn("下载项目资料", "goFileDownload", URLEncoder.encode(p.materials, StandardCharsets.UTF_8)));
        }
        return page("项目详情", s.append(btn("返回项目列表", "backToProList")).toString());
    }

    private Raw signResult(Req req) {
        boolean ok = "1".equals(req.param("ISIGNED"));
        return page(ok ? "签署成功" : "签署失败", "<h3>" + (ok ? "文件签署成功" : "文件签署失败，请稍后重试") + "</h3>"
                + btn("返回项目详情", "goProjectDetail", req.param("PROJECTID")));
    }

    /** The seal application of a company: its details and the operator's, sent through the face check. */
    private Raw certApplyPage(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        Company c = u == null ? null : b.companies.get(req.param("companyid"));
        if (c == null || !u.id.equals(c.userId)) {
            return u == null ? loginPage() : page("证书申请", "<p>企业不存在</p>" + btn("返回我的企业", "backToMyCompany"));
        }
        if (seals.contains(c.entpNo)) {
            return page("证书申请", "<p>" + esc(c.entpName) + " 已开通电子签章</p>" + btn("查看证书", "goCertSecurity",
                    certificate()) + btn("返回我的企业", "backToMyCompany"));
        }
        String[][] fields = {{"NAME", "单位名称", c.entpName}, {"CODE", "统一社会信用代码", c.entpNo},
                {"IDNO", "主体证件号码", c.entpNo}, {"LEGALNAME", "法定代表人", c.legalName},
                {"LEGALPHONE", "法定代表人手机号", c.legalPhone}, {"LEGALIDNO", "法定代表人身份证号", c.legalCertNo},
                {"OPERATERNAME", "经办人", u.trueName}, {"OPERATERPHONE", "经办人手机号", u.phone},
                {"OPERATERIDNO", "经办人身份证号", u.certNo}, {"SERIANO", "申请流水号", "SA" + c.id + "-" + u.id}};
        StringBuilder s = new StringBuilder("<h3>电子签章申请</h3>");
        for (String[] f : fields) {
            s.append("<p>").append(f[1]).append(" <input name=\"").append(f[0]).append("\" value=\"")
                    .append(esc(f[2])).append("\"></p>");
        }
        s.append("<button onclick=\"var o={};document.querySelectorAll('input').forEach(function(i){o[i.name]=i.value;});"
                + "wv.goFaceAuth(JSON.stringify(o));\">人脸识别并申请</button>");
        return page("证书申请", s.toString());
    }

    private Raw applyFinish(Req req) {
        return page("申请完成", "<h3>电子签章申请已完成</h3>" + btn("返回我的", "goMinePage")
                + btn("返回我的企业", "backToMyCompany"));
    }

    private Raw myCompanys(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        if (u == null) {
            return loginPage();
        }
        StringBuilder s = new StringBuilder("<h3>我的企业</h3>");
        for (Company c : companies(u)) {
            String seal = seals.contains(c.entpNo) ? btn("查看证书", "goCertSecurity", certificate())
                    : link("/api/main/certApply?companyid=" + c.id + "&TOKEN=" + u.token, "申请电子签章");
            s.append(item(esc(c.entpName) + "<p>" + esc(c.entpNo) + "</p>" + btn("编辑", "goEditCompanyInfo", c.id)
                    + btn("对公账户认证", "goBankAuth", c.id) + btn("法人银行卡认证", "goLegalBankAuth", c.id) + seal));
        }
        return page("我的企业", s.append(btn("添加企业", "addCompany")).toString());
    }

    private Raw userInfoPage(Req req) {
        User u = b.userByToken(req.param("TOKEN"));
        if (u == null) {
            return loginPage();
        }
        return page("个人信息", "<h3>个人信息</h3><p>姓名 " + esc(u.trueName == null ? "未实名" : u.trueName) + "</p><p>手机号 "
                + u.phone.substring(0, 3) + "****" + u.phone.substring(7) + "</p>"
                + (u.isRealNameAuth == 1 ? "" : btn("实名认证", "goRealNameAuth")) + btn("绑定银行卡", "goPersonBankAuth")
                + btn("退出登录", "loginOut"));
    }

    /** A news item (POSTID) as a page: the rows of the home tab and of the news lists open it. */
    private Raw postDetail(Req req) {
        try {
            JsonObject n = MineRoutes.byId(b.news, req.param("POSTID"), "资讯不存在");
            return page(str(n, "title"), "<h3>" + esc(str(n, "title")) + "</h3><p>" + esc(str(n, "origin"))
                    + " · " + esc(str(n, "publishedAt")) + "</p>" + str(n, "content"));
        } catch (Fail e) {
            return page("资讯详情", "<p>资讯不存在</p>");
        }
    }

    /** Open to all: the home pop-up links here without a TOKEN. */
    private Raw activityList(Req req) {
        StringBuilder s = new StringBuilder("<h3>活动中心</h3>");
        for (Activity a : activities) {
            s.append(item(esc(a.title) + "<p>" + esc(a.time) + "</p><p>" + esc(a.summary) + "</p>"));
        }
        return page("活动中心", s.toString());
    }

    private Raw rankList(Req req) {
        StringBuilder s = new StringBuilder("<h3>信用排名</h3>");
        for (JsonElement e : rank) {
            JsonObject o = e.getAsJsonObject();
            s.append(item(esc(str(o, "title")) + "<p>" + esc(str(o, "subTitle")) + " · " + esc(str(o, "tag")) + "</p>"));
        }
        return page("信用排名", s.toString());
    }

    // ------------------------------------------------------------------ helpers

    private String payJson(Project p, String type) {
        return b.gson.toJson(Backend.obj("projectId", p.id, "payType", type));
    }

    /** ProjectInfoResponse for the seal screen: filePath carries the PDF itself as Base64. */
    private String sealJson(Project p, ProjectFile f) {
        String base64 = "";
        try {
            base64 = Base64.getEncoder().encodeToString(Files.readAllBytes(Backend.dataFile("static" + f.filePath).toPath()));
        } catch (IOException e) {
            // left empty: the screen shows no document
        }
        return b.gson.toJson(Backend.obj("fileName", f.fileName, "filePath", base64, "fileType", "pdf",
                "fileid", f.fileid, "companyid", p.companyid, "perNo", p.perNo, "entpNo", p.entpNo,
                "projectid", p.id, "phone", p.phone));
    }

    private String certificate() {
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(Backend.dataFile("static/files/certificate.pdf").toPath()));
        } catch (IOException e) {
            return "";
        }
    }

    /** The products on sale (state "1"). */
    private List<JsonObject> products() {
        List<JsonObject> list = new ArrayList<>();
        synchronized (b.products) {
            for (JsonObject p : b.products) {
                if ("1".equals(str(p, "state"))) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    private JsonObject product(String code) {
        for (JsonObject p : products()) {
            if (str(p, "code").equals(code)) {
                return p;
            }
        }
        return null;
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private Project myProject(User u, String id) throws Fail {
        Project p = projects.get(id);
        if (p == null || !u.id.equals(p.userId)) {
            throw new Fail("项目不存在");
        }
        return p;
    }

    private Company myCompany(User u, String id) throws Fail {
        Company c = b.companies.get(id);
        if (c == null || !u.id.equals(c.userId)) {
            throw new Fail("企业不存在");
        }
        return c;
    }

    private List<Company> companies(User u) {
        List<Company> list = new ArrayList<>();
        synchronized (b.companies) {
            for (Company c : b.companies.values()) {
                if (u.id.equals(c.userId)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    private Company companyByEntpNo(String entpNo) {
        synchronized (b.companies) {
            for (Company c : b.companies.values()) {
                if (c.entpNo != null && c.entpNo.equalsIgnoreCase(entpNo)) {
                    return c;
                }
            }
        }
        return null;
    }

    private Raw loginPage() {
        return page("请先登录", "<p>请先登录</p>" + btn("登录", "goLogin"));
    }

    private static String token(Req req) {
        return req.param("TOKEN") == null ? "" : req.param("TOKEN");
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String item(String html) {
        return "<div class=\"item\">" + html + "</div>";
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a> ";
    }

    /** A button calling the bridge: wv.method() or wv.method("arg"). */
    private String btn(String label, String method, String... arg) {
        String js = "wv." + method + "(" + (arg.length == 0 ? "" : b.gson.toJson(arg[0])) + ")";
        return "<button onclick=\"" + esc(js) + "\">" + esc(label) + "</button>";
    }

    private static Raw page(String title, String body) {
        return Raw.html("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width,initial-scale=1\"><title>" + esc(title) + "</title><style>"
                + "body{font-family:sans-serif;margin:0;padding:12px;color:#222}.item{border-bottom:1px solid #e5e5e5;"
                + "padding:8px 0}button{margin:4px 4px 4px 0;padding:8px 12px;border:0;border-radius:4px;"
                + "background:#2B6FE6;color:#fff}a{color:#2B6FE6}</style></head><body>" + body + "</body></html>");
    }
}
