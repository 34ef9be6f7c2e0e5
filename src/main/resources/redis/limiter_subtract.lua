-- 限流扣减：扣减后不小于0，返回扣减后的值
-- KEYS[1]:业务标识 ARGV[1]:限流标识 ARGV[2]:limit的步长
local current = tonumber(redis.call('HGET', KEYS[1], ARGV[1]) or '0')
local result = current - tonumber(ARGV[2])
if result < 0 then
    result = 0
end
redis.call('HSET', KEYS[1], ARGV[1], result)
return result
