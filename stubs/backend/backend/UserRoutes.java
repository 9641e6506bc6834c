// Part of the backend stand-in (see Backend), written for this project: sign-in routes.
package backend;

import backend.Backend.Fail;
import backend.Backend.Req;
import backend.Backend.User;

import java.util.Map;

/**
 * Sign-in: phone lookup, SMS codes, login by password or code, registration and device binding.
 * Users and codes are the Backend's own state (Backend.users, the SMS inbox).
 */
final class UserRoutes {

    private final Backend b;

    private UserRoutes(Backend b) {
        this.b = b;
    }

    static void register(Backend b) {
        UserRoutes r = new UserRoutes(b);
        b.on("/user/getUserInfoByMobile", r::userInfoByMobile);
        b.on("/user/sendVerifyCode", r::sendVerifyCode);
        b.on("/user/verifyCode", r::verifyCode);
        b.on("/user/login", r::login);
        b.on("/user/reg", r::reg);
        b.on("/user/bindDevice", r::bindDevice);
    }

    private static String phone(Req req) throws Fail {
        String phone = req.need("PHONE", "请输入手机号码").trim();
        if (!phone.matches("1\\d{10}")) {
            throw new Fail("请输入有效的手机号码");
        }
        return phone;
    }

    /** GetUserStatusResponse: isreg 0 no account, 1 registered, 2 registered and real-name verified;
     *  userInfo.auth "1" when the user is real-name verified, else "0". */
    private Object userInfoByMobile(Req req) throws Fail {
        User u = b.users.get(phone(req));
        if (u == null) {
            return Backend.obj("isreg", 0);
        }
        return Backend.obj("isreg", u.isRealNameAuth == 1 ? 2 : 1,
                "userInfo", Backend.obj("auth", u.isRealNameAuth == 1 ? "1" : "0"));
    }

    /** GetCodeResponse: the serial number of the code just sent. */
    private Object sendVerifyCode(Req req) throws Fail {
        String serial = b.sendSms(phone(req));
        req.msg = "短信验证码已发送";
        return Backend.obj("serialNo", serial);
    }

    /** Checks a code without using it up (the caller goes on with the same code). */
    private Object verifyCode(Req req) throws Fail {
        String phone = phone(req);
        String code = req.need("CODE", "请输入验证码");
        String serial = req.need("SERIANO", "请先获取验证码");
        b.checkSms(phone, serial, code);
        req.msg = "验证成功";
        return Backend.obj("serialNo", serial);
    }

    /** LoginResponse. TYPE "0": PHONE + PSW; TYPE "1": PHONE + CODE + SERIANO. A new token each login; lastLogin is
     *  the previous login's time (now on a first login). */
    private Object login(Req req) throws Fail {
        String type = req.need("TYPE", "登录方式不能为空");
        String phone = phone(req);
        User u = b.users.get(phone);
        if (u == null) {
            throw new Fail("该手机号未注册");
        }
        if ("0".equals(type)) {
            String psw = req.need("PSW", "请输入密码");
            if (u.password == null || u.password.isEmpty()) {
                throw new Fail("您还未设置登录密码，请使用验证码登录");
            }
            if (!u.password.equals(psw)) {
                throw new Fail("密码错误");
            }
        } else if ("1".equals(type)) {
            String code = req.need("CODE", "请输入验证码");
            String serial = req.need("SERIANO", "请先获取验证码");
            b.checkSms(phone, serial, code);
        } else {
            throw new Fail("登录方式错误");
        }
        u.token = Backend.newToken();
        String previous = u.lastLogin == null ? Backend.now() : u.lastLogin;
        u.lastLogin = Backend.now();
        req.msg = "登录成功";
        boolean tip = u.tipMsg != null && !u.tipMsg.isEmpty();
        Map<String, Object> data = Backend.obj("token", u.token, "isTip", tip ? 1 : 0, "lastLogin", previous);
        if (tip) {
            data.put("tipMsg", u.tipMsg);
        }
        return data;
    }

    /** RegisterResponse: a new user for PHONE once CODE matches SERIANO; signed in at once. */
    private Object reg(Req req) throws Fail {
        String phone = phone(req);
        String code = req.need("CODE", "请输入验证码");
        String serial = req.need("SERIANO", "请先获取验证码");
        if (b.users.containsKey(phone)) {
            throw new Fail("该手机号已注册，请直接登录");
        }
        b.checkSms(phone, serial, code);
        User u = b.newUser(phone);
        u.token = Backend.newToken();
        u.lastLogin = Backend.now();
        req.msg = "注册成功";
        return Backend.obj("SERIANO", serial, "CODE", code, "PHONE", phone, "token", u.token, "isTip", 0);
    }

    /** Stores the push registration id and device on the signed-in user (one user per device). */
    private Object bindDevice(Req req) throws Fail {
        User u = req.user();
        String regId = req.need("EQNUMBER", "设备号不能为空");
        synchronized (b.users) {
            for (User o : b.users.values()) {
                if (o != u && regId.equals(o.registrationId)) {
                    o.registrationId = null;
                }
            }
        }
        u.registrationId = regId;
        u.devName = req.param("DEVNAME");
        u.devModel = req.param("DEVMODEL");
        req.msg = "绑定成功";
        return null;
    }
}
