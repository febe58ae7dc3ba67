<html>
<head><title>Email Verification</title></head>
<body>
<p>Hello ${userEmail},</p>
<p>Your email verification code is: <strong>${verificationCode}</strong></p>
<p>Please use this code to verify your email address.</p>
</body>
</html>
